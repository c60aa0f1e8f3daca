/*
 * Lists every stored device with its count of unread alarms, and opens the alarm list of the
 * device the user taps. The selection is passed on by writing the tapped device's fields into the
 * DeviceInfo object obtained from CurrentDevice, which AlarmInfoActivity reads when it is
 * constructed, so the copy must happen before that activity starts. On creation it also blanks
 * that object, registers a new-alarm receiver until onDestroy and calls the device manager's
 * autoLogin. Both back controls return to the configuration screen.
 */
package com.garladex.issmobile.alarm;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceManager;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.util.ArrayList;

public class AlarmQueryActivity extends Activity{
	/**
	 * Fetched when the activity object is built; copyDevice writes into this object rather than
	 * replacing the reference.
	 */
	private DeviceInfo device = com.garladex.issmobile.devicemanage.CurrentDevice.getDevice();
	
	private ListView listView;	
	private TitleLayoutFragment titleFragment;

	private Resources resources;
	private DeviceDatabase alarmStore;
	private CallbackReceiver alarmReceiver;
	private LayoutInflater inflater;
	private DeviceAdapter deviceAdapter;
	private com.garladex.issmobile.adapter.ResultMessages resultMessages;
	private ArrayList<DeviceInfo> devices;

	void setupTitleBar() {
		titleFragment = (TitleLayoutFragment)getFragmentManager().findFragmentById(R.id.alarm_set_navigationbar);
		titleFragment.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.AlarmInfo));
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {  
			@Override
			public void onLeftClick() {
				Intent intent = new Intent(AlarmQueryActivity.this, ConfigurationActivity.class);
				startActivity(intent);
				AlarmQueryActivity.this.finish();
				new ActivityTransitions().applyBackTransition(AlarmQueryActivity.this);
			}
			
			@Override
			public void onRightClick() {
			}
		});		
	}
	
	/**
	 * Copies field by field so that any holder of this same object sees the new values;
	 * reassigning the field would only change this activity's reference.
	 */
	void copyDevice(DeviceInfo info) {
		device.setId(info.id);
		device.setNickname(info.nickname);
		device.setQrcodeId(info.qrcode_id);
		device.setAddress(info.address);  
		device.setRegtype(info.regtype);  
		device.setUsername(info.username);
		device.setPassword(info.password);
		device.setPort(info.port);
		device.setStreamPort(info.stream_port);
		device.setChannelnum(info.channelnum);  
		device.setAlarmFlag(info.alarm_flag);
		device.setAlarmId(info.alarm_id);  
		device.setNotifyId(info.notify_id);
	}
	
	/**
	 * Clears before loading so the store fills an empty list, then tells the adapter, which reads
	 * the list directly, to redraw.
	 */
	void reloadDevices() {
		devices.clear();
        alarmStore.loadAllDevices(devices);
        deviceAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_set);	
        inflater = getLayoutInflater();
        setupTitleBar();
        
        // Overwrites the current device with a blank DeviceInfo's values so no earlier selection
        // lingers while the list is shown.
        copyDevice(new DeviceInfo());
       
        resources =getResources();
        resultMessages =new com.garladex.issmobile.adapter.ResultMessages(this, resources);
        alarmStore = DatabaseManager.getInstance().getDeviceDatabase(this);
     
        // The list must exist before the adapter is attached and reloadDevices runs, since both
        // read it.
        devices = new ArrayList<DeviceInfo>();
        listView = (ListView)findViewById(R.id.device_list);

        deviceAdapter = new DeviceAdapter();
        listView.setAdapter(deviceAdapter);
        
        reloadDevices();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {          	
            	// The copy comes before startActivity because the next screen reads the current
            	// device in its constructor.
            	copyDevice(devices.get(position));
            	Intent alarmInfoIntent = new Intent(AlarmQueryActivity.this, AlarmInfoActivity.class);
            	startActivity(alarmInfoIntent);
            	AlarmQueryActivity.this.finish();
	            new ActivityTransitions().applyForwardTransition(AlarmQueryActivity.this);
            }
        });
        
        alarmReceiver = new CallbackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garladex.issmobile.alarm.NEW");
        registerReceiver(alarmReceiver, filter);
        
        alarmReceiver.setListener(new CallbackReceiver.ReceiverCallback() {});

        DeviceManager deviceManager = new DeviceManager(this);
        deviceManager.autoLogin();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(alarmReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// The hardware back key matches the title back button and goes to the
				// configuration screen.
				Intent intent =new Intent(AlarmQueryActivity.this, ConfigurationActivity.class);
				startActivity(intent);
				AlarmQueryActivity.this.finish();
	            new ActivityTransitions().applyBackTransition(this);
		}	
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Caches a row's views in its tag so that recycled rows skip findViewById.
	 */
	final class DeviceHolder {
		public ImageView iconView; 	
		public TextView   nameView;
		public TextView   countView;
	}
	
	class DeviceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceHolder holder;
			if (convertView == null) {
				holder = new DeviceHolder();
				convertView = inflater.inflate(R.layout.device_alarmdevice_list_item, null);
				holder.iconView = (ImageView)convertView.findViewById(R.id.alamDeviceItemImg  );
				holder.nameView = (TextView)convertView.findViewById(R.id.alarmDeviceName);
				holder.countView = (TextView)convertView.findViewById(R.id.alarmNum);
				convertView.setTag(holder);			
			}else{
				holder = (DeviceHolder)convertView.getTag();
			}
			holder.iconView.setBackgroundResource(R.drawable.bg_listcell_icon_device);
			holder.nameView.setText(devices.get(position).getNickname());
			
			// The unread count is queried from the database for each row every time it is drawn.
			// Zero or less shows an empty label, 1 to 99 shows the number, and 100 or more shows
			// "99+".
			int unread = alarmStore.getUnreadCount(devices.get(position).id);
			if(unread <= 0){
				holder.countView.setText("");
			}else if(unread < 100){
				holder.countView.setText(String.valueOf(unread));
			}else{
				holder.countView.setText("99+");
			}
			return convertView;
		}
	}

}
