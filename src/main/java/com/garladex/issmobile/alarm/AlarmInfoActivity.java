/*
 * Lists the alarms stored for the currently selected device, newest first, with unread entries in
 * red and read ones in gray. reloadAlarms refills the shared list from the device database, sorts
 * it, clears the device's status-bar notification and refreshes the adapter, which renders
 * straight from that list. Leaving through either back control marks the device's alarms read
 * before returning to the device list. The title's right button deletes the device's alarms.
 */
package com.garladex.issmobile.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlarmInfoActivity extends Activity{
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    int deviceId;
    DeviceInfo device;
    com.garladex.issmobile.logsearch.AlarmTypeFormatter alarmTypeFormatter;	
	
    private ListView listView;	
	private TitleLayoutFragment titleFragment;

	private Resources resources;
	private DeviceDatabase alarmStore;
	private com.garladex.issmobile.alarm.CallbackReceiver alarmReceiver;
	private LayoutInflater inflater;
	private AlarmInfoAdapter alarmAdapter;
	private ArrayList<com.garladex.issmobile.alarm.AlarmRecord> alarms;

	
	/**
	 * The selected device is read when the activity object is constructed, so it must be set in
	 * CurrentDevice before this screen is started.
	 */
	public AlarmInfoActivity() {
		device = com.garladex.issmobile.devicemanage.CurrentDevice.getDevice();
		deviceId = device.id;
	}
	
	void setupTitleBar() {
		titleFragment = (TitleLayoutFragment)getFragmentManager().findFragmentById(R.id.alarm_info_navigationbar);
		titleFragment.updateTitle(R.drawable.button_back_selector, R.drawable.files_delete_selector, device.nickname);
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {  
			@Override
			public void onLeftClick() {
				// Alarms are marked read on leaving, not on opening, so unread entries stay red
				// while this screen is shown.
				alarmStore.markAlarmsRead(deviceId);
				Intent alarmIntent = new Intent(AlarmInfoActivity.this, AlarmQueryActivity.class);
				startActivity(alarmIntent);
				AlarmInfoActivity.this.finish();
				new ActivityTransitions().applyBackTransition(AlarmInfoActivity.this);
			}
			
			@Override
			public void onRightClick() {
				// Deletes the stored alarms of this device, then reloads so the list shows
				// whatever remains in the store.
				alarmStore.deleteAlarms(deviceId);
				reloadAlarms();
			}
		});
	}
	
	class AlarmInfoHolder {
		TextView idView;
		TextView timeView;
		TextView infoView;
	}
	
	
	class AlarmInfoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlarmInfoHolder holder;
			if (convertView == null) {
				holder = new AlarmInfoHolder();
				convertView = inflater.inflate(R.layout.alarminfo_list_item, null);
				holder.idView = (TextView)convertView.findViewById(R.id.alarm_info_id);
				holder.timeView = (TextView)convertView.findViewById(R.id.alarm_item_time);
				holder.infoView = (TextView)convertView.findViewById(R.id.alarm_item_info);
				convertView.setTag(holder);			
			}else{
				holder = (AlarmInfoHolder)convertView.getTag();
			}
			// Row numbers are 1-based positions in the sorted list, not stored alarm ids.
			holder.idView.setText(String.valueOf(position+1));
			// Stored time is in seconds; multiplying by 1000L makes a long millisecond value, so
			// large second counts do not overflow int.
			holder.timeView.setText(DATE_FORMAT.format(alarms.get(position).time*1000L));
			// Channels are stored from 0 but shown from 1: channel 0 appears as CH1.
			holder.infoView.setText("CH"+String.valueOf(alarms.get(position).channel+1)+" "+ alarmTypeFormatter.getTypeName(alarms.get(position).type));

			// A readFlag of 0 means unread and is drawn red; any other value is drawn gray. The
			// color is set on every bind because recycled rows keep their last color.
			if(alarms.get(position).readFlag == 0){
				holder.infoView.setTextColor(Color.RED);
			}else{
				holder.infoView.setTextColor(resources.getColor(R.color.gray));
			}
			
			return convertView;
		}
	}
	
	public class AlarmTimeComparator implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
			com.garladex.issmobile.alarm.AlarmRecord c1 = (com.garladex.issmobile.alarm.AlarmRecord) o1;
			com.garladex.issmobile.alarm.AlarmRecord c2 = (com.garladex.issmobile.alarm.AlarmRecord) o2;
	        // Sorts by descending time: for c1.time 100 and c2.time 200 the result is 100, which
	        // places c1 after the newer c2.
	        return c2.time - c1.time;
		}

	}

	void reloadAlarms() { 
		// The list is emptied first so the store fills it from scratch and earlier rows are not
		// kept.
		alarms.clear();
		alarmStore.loadAlarms(deviceId, alarms);
		
		if(alarms.size()>1){
			AlarmTimeComparator comparator = new AlarmTimeComparator();
			Collections.sort(alarms, comparator);
		}
		// Refreshing the list also clears the device's pending status-bar notification, found by
		// its notify_id.
		NotificationManager mNotificationMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMgr.cancel(device.notify_id);
		
		alarmAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_alarm_info);
        inflater = getLayoutInflater();
        setupTitleBar();
        alarmTypeFormatter = new com.garladex.issmobile.logsearch.AlarmTypeFormatter(this.getResources());

        resources =getResources();
        alarmStore = DatabaseManager.getInstance().getDeviceDatabase(this);
     
        alarms = new ArrayList<com.garladex.issmobile.alarm.AlarmRecord>();
        listView = (ListView)findViewById(R.id.device_list);

        // The alarm list and the inflater are created before the adapter is attached because its
        // getCount and getView read them.
        alarmAdapter = new AlarmInfoAdapter();
        listView.setAdapter(alarmAdapter);
        
        reloadAlarms();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {          	
            }
        });
        
        alarmReceiver = new com.garladex.issmobile.alarm.CallbackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garladex.issmobile.alarm.NEW");
        registerReceiver(alarmReceiver, filter);
        
        alarmReceiver.setListener(new com.garladex.issmobile.alarm.CallbackReceiver.ReceiverCallback() {});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate; the two calls must stay paired.
		unregisterReceiver(alarmReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// The hardware back key does the same as the title back button: it marks alarms
				// read, reopens the device list and finishes.
				alarmStore.markAlarmsRead(deviceId);
				Intent intent =new Intent(AlarmInfoActivity.this, AlarmQueryActivity.class);
				startActivity(intent);
				AlarmInfoActivity.this.finish();
	            new ActivityTransitions().applyBackTransition(this);				
		}
		return super.onKeyDown(keyCode, event);
	}	
	

}
