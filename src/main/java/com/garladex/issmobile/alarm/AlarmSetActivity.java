/*
 * Lists stored devices with a toggle per device for turning alarm pushing on or off. A tap starts
 * AlarmToggleThread, which may first fetch the device's alarm id with NetApi.GetAbility. It then
 * checks that no other enabled device shares that id and registers or unregisters this phone with
 * AddPushDevice or DelPushDevice. The worker never touches views; it posts messages to uiHandler
 * to show and close a progress dialog, show the result, undo the toggle on failure or report a
 * conflict. On success the device's alarm_flag is changed in memory and in the database.
 */
package com.garladex.issmobile.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.ActivityTransitions;

import java.util.ArrayList;

public class AlarmSetActivity extends Activity{
	private DeviceDatabase deviceDb;
	private ArrayList<DeviceInfo> devices;
	private NetApi netApi;
	private ListView deviceListView;
	private DeviceAdapter adapter;
	/**
	 * Created by message 1 and closed by message 2 of uiHandler.
	 */
	private Dialog progressDialog;
	
	/**
	 * This phone's identifier, read once in onCreate and sent with every add or delete call.
	 */
	private String deviceId;
	private ResultMessages resultMessages;
	private Resources resources;
    private LayoutInflater inflater;
    private TitleLayoutFragment titleFragment;

	
    /**
     * enable is the toggle's checked state after the tap, position the index of the device in
     * devices.
     */
    class AlarmToggleThread extends Thread {
    	boolean enable=false;
    	ToggleButton toggle;
    	int position;
    	
        public AlarmToggleThread(boolean enable, int deviceIdx, ToggleButton tb) {
            this.enable = enable;
            this.position = deviceIdx;
            this.toggle = tb;
        }
        @Override
        public void run() {
            super.run();
            
            // Message 1 puts up the progress dialog before any database or network work starts.
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            uiHandler.sendMessage(msg);
            int ret = -1;
			DeviceInfo dev = devices.get(position);
			// A notify_id of 0 gets a new one from the low 32 bits of the current time plus the
			// position, which may be negative; it is saved so later notifications for this device
			// reuse it.
			if (dev.notify_id == 0)
			{
				dev.setNotifyId((int)System.currentTimeMillis() + position);
				deviceDb.updateNotifyId(dev.id, dev.notify_id);
			}
            // dev is handed to GetAbility and its alarm_id is read back afterwards and saved, even
            // if still empty.
            if(dev.alarm_id.length() ==0)
            {
           	    ret = netApi.GetAbility(dev.regtype, dev.qrcode_id, dev.address, dev.port, dev.stream_port, dev.username, dev.password, dev);
           	    deviceDb.updateAlarmId(dev.id, dev.alarm_id);
           	    // A call that returned 0 but left alarm_id empty is turned into a negative result,
           	    // so it is reported as a failure and the toggle is reverted.
           	    if (ret == 0 && dev.alarm_id.length() == 0) ret = -13;
            }

            // With no alarm id there is no server call, and ret keeps -1 or the GetAbility result.
            if(dev.alarm_id.length() != 0)
            {

               int i = 0;
         	   if(enable == true)
         	   {
             	   // Looks for another device (different id) with the same alarm_id that already
             	   // has pushing on; e.g. A (id 1, alarm "x", flag 1) stops the loop at i = 0 when
             	   // B (id 2, alarm "x") is enabled.
             	   for(i = 0; i < devices.size(); i++)
             	   {
             		  if (dev.alarm_id.equals(devices.get(i).alarm_id) && dev.id != devices.get(i).id && devices.get(i).alarm_flag == 1)
             		  break;
             	   }
             	   // Message 4 reverts the toggle and names both devices: arg1 is the tapped one,
             	   // arg2 the one already enabled.
             	   if(i != devices.size()) //conflict!
             	   {
                		Message msg1 = uiHandler.obtainMessage();
                		msg1.what = 4;
                		msg1.arg1 = position;
                		msg1.arg2 = i;
                		msg1.obj = toggle;
            	    	uiHandler.sendMessage(msg1);

            	    	// -98 marks the conflict so the result message below is skipped, and being
            	    	// negative it also skips the flag update.
            	    	ret = -98;
             	  }
             	  else
             	  {
                    	ret = netApi.AddPushDevice(deviceId, devices.get(position).alarm_id);
             	  }
         	    }
         	    else
         	    {
         		   // Disabling needs no conflict check and always sends the delete for this
         		   // device's alarm id.
         		   ret = netApi.DelPushDevice(deviceId, devices.get(position).alarm_id);
         	    }
            }

                // Message 3 shows the result text and, for a negative result, reverts the toggle.
                if (ret != -98)
                {
            		Message msg3 = uiHandler.obtainMessage();
                	msg3.what = 3;
            		
                	msg3.arg1 = ret;
                	
                	msg3.obj = toggle;
            		uiHandler.sendMessage(msg3);
                }
            	
                // Message 2 closes the dialog after the result has been queued.
                Message msg2 = uiHandler.obtainMessage();
            	msg2.what = 2;
        		uiHandler.sendMessage(msg2);
            // Any non-negative result counts as success and updates the flag both in memory and in
            // the database.
            if(ret >=0)
            {
        	    if(enable == true)
        	    {
        	       dev.alarm_flag = 1;
            	   deviceDb.setAlarmFlag(devices.get(position).id);
        	    }
        	    else
        	    {
        	    	dev.alarm_flag = 0;
        	    	deviceDb.clearAlarmFlag(devices.get(position).id);
        	    }
            }
         	  
        }
        
    }
    
    /**
     * Created with the activity, so its messages run on the thread that constructed the activity,
     * where views may be changed.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch(msg.what)
            {
            case 1:
            {
        	    View view = LayoutInflater.from(AlarmSetActivity.this)
                        .inflate(R.layout.downloaddialog, null);
                TextView text = (TextView) (view.findViewById(R.id.updateText));
     		    text.setText(R.string.nothing);
         	    AlertDialog.Builder al = new AlertDialog.Builder(AlarmSetActivity.this);
        	    al.setView(view);
        	    // A dialog still open for an earlier toggle is closed, so none is left behind.
        	    if (progressDialog != null) progressDialog.dismiss();
        	    progressDialog = al.create();
        	    progressDialog.show();
        	    progressDialog.setCanceledOnTouchOutside(false);
            }
        	break;
            case 2:
           	    progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.dismiss();
            break;
            case 3:
            	resultMessages.showResult(msg.arg1);
            	// The tap already changed the checked state before the thread ran, so a failure
            	// flips it back.
            	if (msg.arg1 < 0)
            	{
            		ToggleButton tb = (ToggleButton) msg.obj;
            		if (tb.isChecked()) tb.setChecked(false);
            		else tb.setChecked(true);
            	}
            break;
            case 4:
            {
        		ToggleButton tb = (ToggleButton) msg.obj;
        		if (tb.isChecked()) tb.setChecked(false);
        		else tb.setChecked(true);
            	Toast.makeText(AlarmSetActivity.this, resources.getString(R.string.DEVICE_CONFLICT) + ":'" + devices.get(msg.arg1).nickname + "' '" +
            	devices.get(msg.arg2).nickname + "'", Toast.LENGTH_SHORT).show();
            }
              break;
            }
        }
    };

	/**
	 * Rows are backed directly by devices, indexed by position.
	 */
	class DeviceAdapter extends BaseAdapter
	{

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates its views once and stores them in a ViewHolder tag; recycled rows
			// reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.device_alarm_list_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.alamDeviceItemImg);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.alarmDeviceName);
				holder.toggleButton = (ToggleButton) convertView
						.findViewById(R.id.alarmToggleBtn);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon
					.setBackgroundResource(R.drawable.bg_listcell_icon_device);
			holder.nameView.setText(devices.get(position).getNickname());
            // The checked state is set on every bind because a recycled row still shows the
            // previous device's state.
            if (devices.get(position).alarm_flag == 1) holder.toggleButton.setChecked(true);
			else holder.toggleButton.setChecked(false);
			
			// The listener is replaced on every bind so a recycled row starts the thread with its
			// current position.
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ToggleButton tb = (ToggleButton)v;
					boolean enable = tb.isChecked();
				    new AlarmToggleThread(enable, position, tb).start();
				}
			});
 
			return convertView;
		}
	}
	
	final class ViewHolder {
		ImageView icon;
		TextView  nameView;
		ToggleButton toggleButton;
	}
	
	/**
	 * The left title button returns to ConfigurationActivity; the right one does nothing.
	 */
	void setupTitleBar() {
		titleFragment = (TitleLayoutFragment) getFragmentManager().findFragmentById(R.id.alarm_set_navigationbar);
		titleFragment.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.AlarmPush));
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {
			
			@Override
			public void onRightClick() {
			}
			
			@Override
			public void onLeftClick() {
				Intent intent = new Intent(AlarmSetActivity.this, ConfigurationActivity.class);
				startActivity(intent);
	 			finish();
	 			new ActivityTransitions().applyBackTransition(AlarmSetActivity.this);
			}
		});
	}
	
	/**
	 * Needs adapter to exist, since it notifies the list after loading.
	 */
	void reloadDevices() {
    	devices.clear();
    	deviceDb.loadAllDevices(devices);
    	adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_alarm_set);
		inflater = this.getLayoutInflater();
		
		
		setupTitleBar();
	    deviceId = new DeviceIdProvider().getDeviceId(this);
	    netApi = NetApi.getInstance();
	    resources = getResources();
	    resultMessages = new ResultMessages(this, resources);
	    deviceDb = DatabaseManager.getInstance().getDeviceDatabase(this);
		devices = new ArrayList<DeviceInfo>();
		
		deviceListView = (ListView)findViewById(R.id.device_list);
		adapter = new DeviceAdapter();
		deviceListView.setAdapter(adapter);
		
		// Runs last because reloadDevices calls adapter.notifyDataSetChanged.
		reloadDevices();
	}

	/**
	 * Back opens ConfigurationActivity and finishes this one, and the key is still passed to
	 * super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AlarmSetActivity.this, ConfigurationActivity.class);
			startActivity(intent);
 			finish();
 			new ActivityTransitions().applyBackTransition(AlarmSetActivity.this);
		}
		return super.onKeyDown(keyCode, e);
	}
}
