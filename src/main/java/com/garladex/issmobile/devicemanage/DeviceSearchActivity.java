/*
 * Searches the local network for devices on a background thread and lists what it finds, so the
 * user can pick one to prefill the add screen. SearchThread calls the blocking search and reports
 * through the handler, which runs on the UI thread: message 1 opens a non-cancelable progress
 * dialog, 2 closes it and replaces the results, 3 shows an error for a negative return code and 4
 * reports that nothing was found. A search starts when the screen opens and again on the refresh
 * button. Choosing a result writes its fields into the shared CurrentDevice instance before
 * switching to DeviceAddActivity.
 */
package com.garladex.issmobile.devicemanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.adapter.ResultMessages;

import java.util.ArrayList;

public class DeviceSearchActivity extends Activity implements View.OnClickListener
{
	private ListView resultList;
	private SearchResultAdapter resultAdapter;
	private LayoutInflater inflater;
	private ResultMessages errorMessages;
	ActivityTransitions navigator = new ActivityTransitions();
	private NetApi netApi = NetApi.getInstance();
	/**
	 * Read by the adapter and click listener; changed only in the handler, on the UI thread.
	 */
	private ArrayList<SearchDeviceInfo> results = new ArrayList<SearchDeviceInfo>();
	private DeviceTypeTable deviceTypes = new DeviceTypeTable();
	private DeviceInfo selectedDevice = CurrentDevice.getDevice();
	private Dialog progressDialog;
	
	/**
	 * Created during activity construction on the UI thread, so its messages run there and may
	 * touch views; SearchThread posts 1, then 2, then 4 and/or 3.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
			{
				LayoutInflater inflater = LayoutInflater.from(DeviceSearchActivity.this);
				View progView = inflater.inflate(R.layout.downloaddialog, null);
				TextView progressText = (TextView) progView.findViewById(R.id.updateText);
				progressText.setText(R.string.nothing);
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSearchActivity.this);
				builder.setView(progView);
				progressDialog = builder.create();
				progressDialog.show();
				// The user cannot cancel the dialog; only the case 2 message dismisses it.
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				
			}
	        	
				break;
			case 2:
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.dismiss();
				// The search's hits replace the list here, on the UI thread that the list reads
				// them on. The adapter is attached only once a search has finished.
				results.clear();
				results.addAll((ArrayList<SearchDeviceInfo>) msg.obj);
				resultList.setAdapter(resultAdapter);
				resultAdapter.notifyDataSetChanged();
				break;
			case 3:
			{
				// arg1 carries the search's negative return code, turned into readable text by
				// errorMessages.
				Toast toast = Toast.makeText(DeviceSearchActivity.this, errorMessages.getErrorMessage(msg.arg1), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
			case 4:
			{
				// Sent when the result list is empty, which can come together with the case 3
				// error toast.
				Toast toast = Toast.makeText(DeviceSearchActivity.this, R.string.NotFoundDevice, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
				default:
					break;
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_back_btn:
		{
			Intent intent = new Intent(DeviceSearchActivity.this, DeviceAddActivity.class);
			startActivity(intent);
			finish();
			navigator.applyBackTransition(this);
		}
		break;
		case R.id.search_fresh_btn:
			// Each press starts a new thread; its hits replace the shown results rather than
			// adding to them.
			new SearchThread().start();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_search);
		inflater = this.getLayoutInflater();
		errorMessages = new ResultMessages(this, getResources());
		
		View backButton = findViewById(R.id.search_back_btn);
		backButton.setOnClickListener(this);
		View freshButton = findViewById(R.id.search_fresh_btn);
		freshButton.setOnClickListener(this);
		resultList = (ListView) findViewById(R.id.device_list);
		resultAdapter = new SearchResultAdapter();
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Fills address, ports, channels and type from the hit, clears the QR code id, and
				// takes user name and password from the type's defaults; the shared device's id
				// and nickname are left as they were.
				SearchDeviceInfo selected = results.get(position);
				selectedDevice.setPort(selected.port);
				selectedDevice.setStreamPort(selected.streamport);
				selectedDevice.setChannelnum(selected.channel);
				selectedDevice.setAddress(selected.ip);
				selectedDevice.setRegtype(selected.devicetype);
				selectedDevice.setQrcodeId("");
				selectedDevice.setUsername(deviceTypes.getDefaultUsername(selected.devicetype));
				selectedDevice.setPassword(deviceTypes.getDefaultPassword(selected.devicetype));
				Intent intent = new Intent(DeviceSearchActivity.this, DeviceAddActivity.class);
				// DeviceAddActivity receives the extra search set to 1 along with the prefilled
				// shared device.
				intent.putExtra("search", 1);
				startActivity(intent);
				finish();
				navigator.applyBackTransition(DeviceSearchActivity.this);
			}
		});
		new SearchThread().start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) // 返回键
		{
			Intent intent = new Intent(DeviceSearchActivity.this, DeviceAddActivity.class);
			startActivity(intent);
			finish();
			navigator.applyBackTransition(this);
		}
		// Unlike the device list's handler, this one also passes the key on to the default
		// handling after navigating.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs the blocking network search off the UI thread and reaches the UI only through handler
	 * messages.
	 */
	class SearchThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			Message message = handler.obtainMessage();  
            message.what = 1;
            handler.sendMessage(message); 
			ArrayList<SearchDeviceInfo> found = new ArrayList<SearchDeviceInfo>();
			// The request is itself a SearchDeviceInfo whose values are passed as the search
			// parameters; hits are added to found.
			SearchDeviceInfo request = new SearchDeviceInfo(0, " ", 5000, 0, 1);
			int ret = netApi.SearchDevice(found, request);
			
			// Message 2 is sent whatever the search returned, so the progress dialog is closed
			// even with no hits or an error.
			message = handler.obtainMessage();  
	   		message.what = 2;
	   		message.obj = found;
	   		handler.sendMessage(message); 
	   		
	   		// A search can both find nothing and fail, in which case messages 4 and 3 are both
	   		// queued.
	   		if(found.size() == 0){
	        	
	        	message = handler.obtainMessage();  
		        message.what = 4;          
		        message.arg1 = ret;
		        handler.sendMessage(message); 
	        }
	        
	        if(ret < 0){
            	
            	message = handler.obtainMessage();  
    	        message.what = 3;          
    	        message.arg1 = ret;
    	        handler.sendMessage(message); 
            }
		}
	}

	class SearchViewHolder
	{
		TextView indexText;
		TextView infoText;
	}

	class SearchResultAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return results.size();
		}

		@Override
		public Object getItem(int position)
		{
			return results.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SearchViewHolder holder = null;
			if (convertView == null)
			{
				holder = new SearchViewHolder();
				convertView = inflater.inflate(R.layout.device_search_item, null);
				holder.indexText = (TextView) convertView.findViewById(R.id.device_search_id);
				holder.infoText = (TextView) convertView.findViewById(R.id.devices_search_info);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SearchViewHolder) convertView.getTag();
			}
			SearchDeviceInfo data = results.get(position);
			// Rows are numbered from one: position 0 shows 1.
			holder.indexText.setText(String.valueOf(position + 1));
			holder.infoText.setText(deviceTypes.getTypeName(data.devicetype) + " "
					+ data.ip + ":" + data.port);
			return convertView;
		}
	}
}
