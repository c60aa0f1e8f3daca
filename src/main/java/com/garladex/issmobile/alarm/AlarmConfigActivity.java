/*
 * Alarm management hub screen: two entries lead to alarm settings and to the per-device alarm
 * list, and the title shows the unread alarm total from the device database. The title bar's back
 * button returns to the configuration screen, while the hardware back key returns to the main
 * screen. Each navigation shown finishes this activity, so each return here recreates it and
 * rereads the count.
 */
package com.garladex.issmobile.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.liveplay.MainActivity;

public class AlarmConfigActivity extends Activity implements View.OnClickListener{
	TextView titleAlarmNumber;
	TextView totalUnreadNumber;
	ActivityTransitions transitions;
	private TitleLayoutFragment titleFragment;
	private DeviceDatabase alarmStore;
	int unusedCounter;

	public AlarmConfigActivity() {
		transitions = new ActivityTransitions();
		unusedCounter = 0;
	}
	
	void setupTitleBar() {
		// The title fragment is looked up by id in the inflated layout, so setContentView must run
		// before this method.
		titleFragment = (TitleLayoutFragment)getFragmentManager().findFragmentById(R.id.alarm_config_navigationbar);
		titleFragment.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.AlarmManage));
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {  
			@Override
			public void onLeftClick() {
				Intent intent = new Intent(AlarmConfigActivity.this, ConfigurationActivity.class);
				startActivity(intent);
				AlarmConfigActivity.this.finish();
			}
			
			@Override
			public void onRightClick() {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.alarm_set:
				Intent alarmIntent = new Intent(this, AlarmSetActivity.class);
				startActivity(alarmIntent);
				finish();
				transitions.applyForwardTransition(this);
				break;
			case R.id.alarm_log:
				alarmIntent = new Intent(this, AlarmQueryActivity.class);
				startActivity(alarmIntent);
				finish();
				transitions.applyForwardTransition(this);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_config);     
        setupTitleBar();
        findViewById(R.id.alarm_set).setOnClickListener(this);
        findViewById(R.id.alarm_log).setOnClickListener(this);
        titleAlarmNumber = (TextView)findViewById(R.id.title_alarm_number);
        totalUnreadNumber = (TextView)findViewById(R.id.alarm_total_unread_number);

        alarmStore = DatabaseManager.getInstance().getDeviceDatabase(this);
        // Both count views show the unread total, as the menu badge does.
        int unread = alarmStore.getUnreadTotal();
        // With no unread alarms neither view is touched, so both keep whatever text and visibility
        // the layout gives them; only the title count is made visible here. Example: 120 unread
        // gives "99+" in both views.
        if (unread > 0) {
            String count = unread > 99 ? "99+" : String.valueOf(unread);
            titleAlarmNumber.setText(count);
            titleAlarmNumber.setVisibility(View.VISIBLE);
            totalUnreadNumber.setText(count);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			// The hardware back key goes to the main screen, not to the configuration screen that
			// the title back button opens, and it uses the default transition rather than the
			// forward one.
			case KeyEvent.KEYCODE_BACK:
				Intent intent =new Intent(AlarmConfigActivity.this, MainActivity.class);
				startActivity(intent);
				AlarmConfigActivity.this.finish();
				transitions.applyDefaultTransition(this);
				break;
		}
		return false;
	}
	
}
