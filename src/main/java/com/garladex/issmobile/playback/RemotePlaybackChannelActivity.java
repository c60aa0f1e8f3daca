/*
 * Lets the user pick one device channel, a time window and a record type, then searches for
 * recordings on a background thread and opens the playback screen. The search conditions live in
 * the shared PlaybackManager state, so they are read on start and written back before searching.
 * The device list is rebuilt from the device database and the channel matching the stored
 * conditions is pre-checked. The search thread copies the selected channel's connection details
 * into that state and fills the shared record list. It then reports progress through a main-thread
 * Handler and starts RemotePlayBackActivity with the result count and error code.
 */
package com.garladex.issmobile.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.CheckBoxImageView.CheckedType;
import com.garladex.issmobile.ChannelGroup;
import com.garladex.issmobile.ChannelGroup.GroupType;
import com.garladex.issmobile.ChannelListAdapter;
import com.garladex.issmobile.ChannelListAdapter.OnCheckClickListener;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.LocalRecord;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.NumericWheelAdapter;
import com.garladex.issmobile.OnWheelScrollListener;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.WheelView;
import com.garladex.issmobile.liveplay.ChannelItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class RemotePlaybackChannelActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * Singleton holding the search conditions and results, shared with the playback screen, so
	 * edits made here are visible there after this activity finishes.
	 */
	public PlaybackManager playbackStore = PlaybackManager.getInstance();
	/**
	 * Same list object as the store's records; the search thread clears and refills it in place
	 * rather than replacing it.
	 */
	public List<RecordSegment> recordList = playbackStore.records;
	/**
	 * Search conditions; startTime and endTime are in seconds, recordType is a bit mask and
	 * channelNo is 1-based.
	 */
	public PlaybackState searchParams = playbackStore.store;
	
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView typeView;
	
	private LinearLayout fromLayout;
	private LinearLayout toLayout;
	private LinearLayout typeLayout;
	
	private Button startButton;
	/**
	 * Kept so the start button can tell whether a search is still running.
	 */
	private RecordSearchThread searchThread;
	
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	
	/**
	 * Static and shared; it is only used from the main thread here, which matters because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	
	/**
	 * Selected window bounds; the picker popup edits one of these in place and the search thread
	 * reads both.
	 */
	private GregorianCalendar beginCalendar = new GregorianCalendar();
	private GregorianCalendar endCalendar = new GregorianCalendar();

	private ExpandableListView channelList;
	private ChannelListAdapter channelAdapter;

	private List<ChannelGroup> deviceGroups;
	private DeviceDatabase deviceLoader;
	private ArrayList<DeviceInfo> deviceInfos;
	private TitleLayoutFragment titleFragment;
	private Resources resources;
	private RecordTypeMapper typeHelper;
	
	private PopupWindow timePopup;
	/**
	 * Created by message 1 and dismissed by message 2, so message 2 relies on message 1 having
	 * been handled first.
	 */
	private Dialog progressDialog = null;
	
	private NetApi netApi;
	
	/**
	 * Display names for the type dialog, filled in onCreate; static, so the last created instance
	 * overwrites it.
	 */
	public static String[] recordTypeNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_channel);
		
		initTitleBar();
		
		startTimeView = (TextView) findViewById(R.id.remote_start_time);
		endTimeView = (TextView) findViewById(R.id.remote_end_time);
		typeView = (TextView) findViewById(R.id.remote_recorder_type);
		
		fromLayout = (LinearLayout) findViewById(R.id.remote_channel_from);
		fromLayout.setOnClickListener(this);
		
		toLayout = (LinearLayout) findViewById(R.id.remote_channel_to);
		toLayout.setOnClickListener(this);
		
		typeLayout = (LinearLayout) findViewById(R.id.remote_channel_type);
		typeLayout.setOnClickListener(this);
		
		startButton = (Button)findViewById(R.id.playback_start_button);
		startButton.setOnClickListener(this);
		
		netApi=NetApi.getInstance();
		resources = getResources();
		
		deviceLoader = DatabaseManager.getInstance().getDeviceDatabase(this);
		deviceGroups = new ArrayList<ChannelGroup>();
		deviceInfos = new ArrayList<DeviceInfo>();

		typeHelper = new RecordTypeMapper(resources);
		
		channelList = (ExpandableListView) findViewById(R.id.remote_channel_expandablelistview);
		channelAdapter = new ChannelListAdapter(this, deviceGroups);
		channelAdapter.setCheckIcons(R.drawable.bn_checkbox_half,
				R.drawable.bn_checkbox_half, R.drawable.bn_checkbox_none);
		channelList.setAdapter(channelAdapter);
		
		bindListeners();
		loadDeviceList();
		
		// recordTypeNames is indexed by the RecordTypeMapper index, and typeCount is used as the
		// number of entries.
		recordTypeNames = new String[typeHelper.typeCount];
		
		for(int i=0;i<typeHelper.typeCount;i++){
			recordTypeNames[i] = typeHelper.getTypeName(i);
		}
		
		// Maps the stored mask and sub-flag back to a list index so the label shows the type used
		// last time.
		typeView.setText(recordTypeNames[typeHelper.toRecordType(searchParams.recordType, searchParams.recordSubType)]);
		
		// Default window is the whole current day, 00:00:00 to 23:59:59.
		beginCalendar.set(beginCalendar.get(Calendar.YEAR), beginCalendar.get(Calendar.MONTH), beginCalendar.get(Calendar.DAY_OF_MONTH), 0,0,0);
		endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		
		// Stored times replace the default only when both are nonzero; the long cast before
		// multiplying avoids int overflow, e.g. 1,700,000,000 s times 1000 exceeds the int range.
		if((searchParams.startTime != 0)	&&	(searchParams.endTime != 0)){
			beginCalendar.setTimeInMillis((long)searchParams.startTime*1000);
			endCalendar.setTimeInMillis((long)searchParams.endTime*1000);
		}

		startTimeView.setText(" " + dateFormat.format(beginCalendar.getTimeInMillis()));
		endTimeView.setText(" " + dateFormat.format(endCalendar.getTimeInMillis()));	
	}
	
	/**
	 * Back arrow on the left returns to the playback screen with "search" set to 2; the right
	 * button does nothing.
	 */
	void initTitleBar() {
		titleFragment = (TitleLayoutFragment) getFragmentManager()
				.findFragmentById(R.id.remote_channel_navigationbar);

		titleFragment.updateTitle(R.drawable.button_back_selector, -1,
				getString(R.string.ConditionsOfSearch));
		titleFragment
				.setTitleListener(new TitleLayoutFragment.TitleClickListener() {
					@Override
					public void onRightClick() {

					}

					@Override
					public void onLeftClick() {
						Intent intent = new Intent(RemotePlaybackChannelActivity.this, RemotePlayBackActivity.class);
						intent.putExtra("search", 2);
						startActivity(intent);
						finish();
						new ActivityTransitions().applyBackTransition(RemotePlaybackChannelActivity.this);
					}
				});
	}
	
	/**
	 * Both listeners go through selectChannel, so at most one channel stays checked after a click.
	 */
	void bindListeners() {
		channelAdapter.setOnCheckClickListener(new OnCheckClickListener() {
			@Override
			public void onCheckClick(int groupPosition, CheckedType newState) {
				// Partial group states are ignored; otherwise tapping a group's box selects
				// channel 1 of the device whose id equals the group id.
				if (newState==CheckedType.SOME_CHECKED || newState==CheckedType.SOME_CHECKED)
					return;

				ChannelGroup deviceGroup = deviceGroups.get(groupPosition);
				selectChannel(deviceGroup.getGroupId(), 1);
				channelAdapter.notifyDataSetChanged();
			}
		});

		channelList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ChannelGroup deviceGroup = deviceGroups.get(groupPosition);
				ChannelItem channel = deviceGroup.getChannels().get(
						childPosition);

				// Only an unchecked channel is selected; tapping the checked one leaves the
				// selection unchanged.
				if (channel.getCheckedNumber() == 0) {
					selectChannel(channel.getDeviceId(), channel.getChannelNo());
					channelAdapter.notifyDataSetChanged();
				}

				// Returning false leaves the click unconsumed.
				return false;
			}
		});
	}
	
	/**
	 * Rebuilds one group per stored device, with one child per channel labelled with its number,
	 * for example "Channel 3".
	 */
	void loadDeviceList() {
		deviceGroups.clear();
		deviceInfos.clear();

		deviceLoader.loadAllDevices(deviceInfos);

		for (DeviceInfo device : deviceInfos) {
			ChannelGroup deviceGroup = new ChannelGroup(device.getId(),
					device.getNickname(), GroupType.DEVICE);

			for (DeviceItemInfo item : device.getDeviceItemInfoVector()) {
				deviceGroup.getChannels().add(
						new ChannelItem(item.getDeviceId(), 0, item
								.getChannelNo(), resources
								.getString(R.string.Channel) + " " + String.valueOf(item.getChannelNo()), 0));
				
				// Registration type 3 devices are matched by QR code id; all others are matched by
				// address and port, and in both cases by channel number.
				if(searchParams.regType == 3){
					if (device.qrcode_id.equals(searchParams.qrcodeId) && item.getChannelNo() == searchParams.channelNo) {
						deviceGroup.getChannels()
								.get(deviceGroup.getChannels().size() - 1)
								.setCheckedNumber(1);
					}
				}else{
					if (device.address.equals(searchParams.address) && device.port == searchParams.port && item.getChannelNo() == searchParams.channelNo) {
							deviceGroup.getChannels()
									.get(deviceGroup.getChannels().size() - 1)
									.setCheckedNumber(1);
					}
				}
			}
			// Pre-checking happens per channel, so more than one channel can be checked if several
			// devices match the stored conditions.
			deviceGroups.add(deviceGroup);
		}
		channelAdapter.notifyDataSetChanged();
	}

	/**
	 * Single selection: checks the channel with both the given device id and channel number and
	 * clears every other one; if nothing matches, all end up unchecked.
	 */
	public void selectChannel(int deviceId, int channelNo) {
		for (ChannelGroup deviceGroup : deviceGroups) {
			for (ChannelItem channel : deviceGroup.getChannels()) {
				if (channel.getDeviceId() == deviceId && channel.getChannelNo() == channelNo) {
					channel.setCheckedNumber(1);
				} else {
					channel.setCheckedNumber(0);
				}
			}
		}
	}
	
	/**
	 * Returns 1 when a checked channel is found and -1 otherwise, writing the channel, device
	 * title and connection fields into the given state.
	 */
	public int findSelectedChannel(PlaybackState searchParams){
		int selType = -1;	// -1 - none, 1 - channel
		int selectedDeviceId = 0;

		for (ChannelGroup deviceGroup : deviceGroups) {
			for (ChannelItem channel : deviceGroup.getChannels()) {
				if(channel.getCheckedNumber() != 1){
					continue;
				}
				searchParams.channelNo = channel.getChannelNo();
				searchParams.deviceName = deviceGroup.getTitle();
				selType = 1;
				selectedDeviceId = channel.getDeviceId();
				// This break only leaves the inner loop, so when several groups hold a checked
				// channel, the last one scanned wins.
				break;
			}
		}

		if(selType > 0){
			// The device is found by id because the channel item stores only the id; credentials
			// and ports come from the loaded DeviceInfo.
			for (DeviceInfo device : deviceInfos) {
				if(device.getId() == selectedDeviceId){
					searchParams.regType = device.regtype;
					searchParams.qrcodeId = device.qrcode_id;
					searchParams.address = device.address;
					searchParams.port = device.port;
					searchParams.streamPort = device.stream_port;
					searchParams.username = device.username;
					searchParams.password = device.password;
				}
			}
		}
		return selType;
	}
	
/**
 * Orders segments by ascending start time; the int difference keeps the sign of the comparison.
 */
public class RecordTimeComparator implements Comparator {
		
		public int compare(Object arg0, Object arg1) {
			RecordSegment r1 = (RecordSegment) arg0;
			RecordSegment r2 = (RecordSegment) arg1;
			return (r1.startTime - r2.startTime);
		}
	}
	
	class RecordSearchThread extends Thread{


		@Override
		public void run() {
			super.run();
			
			// 38,912 ints, room for 1024 records of 38 ints each.
			int[] rbuf = new int[512*76];
			
			int i;
			int num, errorno = -1;
			long startTime, endTime;
			
			// Milliseconds to seconds, the unit the search calls and the stored state use.
			startTime = beginCalendar.getTimeInMillis()/1000;
			endTime = endCalendar.getTimeInMillis()/1000;
			
			searchParams.startTime = (int)startTime;
			searchParams.endTime = (int)endTime;
			
			recordList.clear();
			
			// No checked channel: message 3 shows a toast, and the activity stays open with the
			// emptied record list.
			if(findSelectedChannel(searchParams) <= 0){
				Message msg = new Message();
				msg.what = 3;
				messageHandler.sendMessage(msg);
			}else{

				Message msg = new Message();
				msg.what = 1;
				messageHandler.sendMessage(msg);
				
				// A nonzero type searches the device over the network; type 0 searches local
				// recordings instead.
				if(searchParams.recordType != 0){
					errorno = netApi.SearchRecords(searchParams.regType, searchParams.qrcodeId, searchParams.address, searchParams.port,
						searchParams.streamPort, searchParams.username, searchParams.password, searchParams.recordType, searchParams.recordSubType,
						searchParams.startTime, searchParams.endTime,  searchParams.channelNo - 1, rbuf);
					num = 0;
					// The return value is used as the record count; a negative error code makes
					// the loop run zero times.
					for(i = 0; i < errorno; i++){
						// Type 255 keeps every returned record without testing its type fields.
						if(searchParams.recordType == 255){
							RecordSegment r = new RecordSegment(searchParams.address, searchParams.port,
								rbuf[i + num + 0], rbuf[i + num + 1], rbuf[i + num + 2],
								rbuf[i + num + 3], rbuf[i + num + 4], rbuf[i + num + 5]);
							for (int j = 0; j < 32; j++)
								r.recordInfo[j] = rbuf[i + num + 6 + j];
								
							// Keeps only non-empty segments that overlap the window and clips them
							// to it, e.g. window 1000..2000 turns a segment 900..1500 into
							// 1000..1500.
							if((r.startTime < r.endTime)	&&	(r.startTime < searchParams.endTime)	&&	(r.endTime > searchParams.startTime)){
								if(r.startTime < searchParams.startTime){
									r.startTime = searchParams.startTime;
								}
								if(r.endTime > searchParams.endTime){
									r.endTime = searchParams.endTime;
								}
								recordList.add(r);
							}
						}else{
							// Field 4 must share a bit with the type mask, and field 5 with the
							// sub-flag unless the sub-flag is 0.
							if((rbuf[i + num + 4] & searchParams.recordType) != 0){
								if((searchParams.recordSubType == 0)	||	((rbuf[i + num + 5] & searchParams.recordSubType) != 0)){
									RecordSegment r = new RecordSegment(searchParams.address, searchParams.port,
										rbuf[i + num + 0], rbuf[i + num + 1], rbuf[i + num + 2],
										rbuf[i + num + 3], rbuf[i + num + 4], rbuf[i + num + 5]);
									for (int j = 0; j < 32; j++)
										r.recordInfo[j] = rbuf[i + num + 6 + j];
										
									if((r.startTime < r.endTime)	&&	(r.startTime < searchParams.endTime)	&&	(r.endTime > searchParams.startTime)){
										if(r.startTime < searchParams.startTime){
											r.startTime = searchParams.startTime;
										}
										if(r.endTime > searchParams.endTime){
											r.endTime = searchParams.endTime;
										}
										recordList.add(r);
									}
								}
							}
						}
						// With the loop's own i, the offset of record i is 38*i: six header ints
						// followed by 32 info ints.
						num += 37;
					}
				}else if(searchParams.recordType == 0){
					 LocalRecord lr = new LocalRecord(RemotePlaybackChannelActivity.this);
					 // Local search uses the QR code id with port 0 for type 3 devices, and
					 // address and port for all others.
					 if(searchParams.regType == 3)
						 errorno = lr.SearchLocalRecords(searchParams.qrcodeId, 0, searchParams.channelNo - 1, searchParams.startTime, searchParams.endTime, recordList);
					 else
						 errorno = lr.SearchLocalRecords(searchParams.address, searchParams.port, searchParams.channelNo - 1, searchParams.startTime, searchParams.endTime, recordList);
				}
				
				// The dialog is dismissed before sorting, so sorting runs after the progress
				// dialog has gone.
				Message msg1 = new Message();
				msg1.what = 2;
				messageHandler.sendMessage(msg1);
				
				// Sorting is skipped for zero or one record, since there is nothing to order.
				if(recordList.size() > 1){
					Collections.sort(recordList, new RecordTimeComparator());
				}
				
				// Only the count, error code and "search" flag 1 go in the intent; the records
				// themselves reach the next screen through the shared list.
				Intent intent = new Intent(RemotePlaybackChannelActivity.this, RemotePlayBackActivity.class);
				intent.putExtra("recordnum", recordList.size());
				intent.putExtra("errorno", errorno);
				intent.putExtra("search", 1);
				startActivity(intent);
				finish();
				new ActivityTransitions().applyDefaultTransition(RemotePlaybackChannelActivity.this);
			}
		}	
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())	{
			case R.id.remote_channel_from:
				// The third argument marks which bound is edited: 1 for start, 0 for end, and it
				// selects the range check on dismiss.
				showTimePicker(fromLayout, beginCalendar, 1);
				break;
			case R.id.remote_channel_to:
				showTimePicker(toLayout, endCalendar, 0);
				break;
			case R.id.remote_channel_type:
					/* Create dialog */
				new AlertDialog.Builder(RemotePlaybackChannelActivity.this).setItems(
					recordTypeNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							typeView.setText(recordTypeNames[item]);
							// The chosen list index is turned into the mask and sub-flag stored
							// for the search.
							searchParams.recordType = typeHelper.toMask(item);
							searchParams.recordSubType = typeHelper.toFlag(item);
						}
					}).show();
				break;
			case R.id.playback_start_button:
				// A second tap while a search still runs is ignored, so one search fills the list.
				if (searchThread != null && searchThread.isAlive())
					break;
				searchThread = new RecordSearchThread();
				searchThread.start();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves for the playback screen with "search" set to 2, as the title bar's back
		// arrow does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(RemotePlaybackChannelActivity.this, RemotePlayBackActivity.class);
			intent.putExtra("search", 2);
			startActivity(intent);
			finish();
			new ActivityTransitions().applyBackTransition(RemotePlaybackChannelActivity.this);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Created with the main thread's looper when the activity is built, so messages sent by the
	 * search thread are handled on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Shows a blocking dialog that neither a back press nor an outside touch can cancel.
			case 1:
				LayoutInflater inflater = LayoutInflater.from(RemotePlaybackChannelActivity.this);
				View progressView = inflater.inflate(R.layout.downloaddialog, null);
				TextView progressText = (TextView) progressView.findViewById(R.id.updateText);
				progressText.setText(R.string.nothing);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RemotePlaybackChannelActivity.this);
				builder.setView(progressView);
				progressDialog = builder.create();
				
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				break;
			case 2:
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.dismiss();
				break;
			// No channel was checked when the search started.
			case 3:
				Toast.makeText(RemotePlaybackChannelActivity.this, resources.getString(R.string.SelectJustOneChannel), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	
	// 弹出时间选择框
		private void showTimePicker(LinearLayout layout, final GregorianCalendar calendar, final int isFrom) {
			
			// Each call builds a fresh popup that edits the calendar it is given; the wheels are
			// stored in fields so the scroll listener and dismiss handler can read them.
			timePopup = new PopupWindow(RemotePlaybackChannelActivity.this);
			timePopup.setBackgroundDrawable(new BitmapDrawable());
			timePopup.setWindowLayoutMode(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			timePopup.setFocusable(true);
			timePopup.setTouchable(true);
			timePopup.setOutsideTouchable(false);

			int year = calendar.get(Calendar.YEAR);

			LayoutInflater inflater = LayoutInflater.from(RemotePlaybackChannelActivity.this);
			View view = inflater.inflate(R.layout.playbacktimepicker, null);
			timePopup.setContentView(view);
			timePopup.showAsDropDown(layout);

			boolean isYearLeapYear = isLeapYear(year);

			yearWheel = (WheelView) view.findViewById(R.id.timepicker_year);
			NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(
					2000, 2030, "%04d");
			yearWheel.setAdapter(numericWheelAdapter1);
			// The year wheel covers 2000 to 2030, so its index is the year minus 2000, e.g. 2024
			// is index 24.
			yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 2000);

			monthWheel = (WheelView) view.findViewById(R.id.timepicker_month);
			NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(
					1, 12, "%02d");
			monthWheel.setAdapter(numericWheelAdapter2);
			monthWheel.setCyclic(true);
			// Month index equals Calendar.MONTH (0 = January), which lets the switches compare
			// against Calendar month constants.
			monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));

			dayWheel = (WheelView) view.findViewById(R.id.timepicker_day);

			// The first day range follows the calendar's current month and leap year.
			switch (calendar.get(Calendar.MONTH)) {
			case Calendar.FEBRUARY:
				if (isYearLeapYear) {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29, "%02d");
					dayWheel.setAdapter(numericWheelAdapter);
				} else {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28, "%02d");
					dayWheel.setAdapter(numericWheelAdapter);
				}
				break;
			case Calendar.JANUARY:
			case Calendar.MARCH:
			case Calendar.MAY:
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.OCTOBER:
			case Calendar.DECEMBER:
				NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31, "%02d");
				dayWheel.setAdapter(numericWheelAdapter);
				break;
			case Calendar.APRIL:
			case Calendar.JUNE:
			case Calendar.SEPTEMBER:
			case Calendar.NOVEMBER:
				numericWheelAdapter = new NumericWheelAdapter(1, 30, "%02d");
				dayWheel.setAdapter(numericWheelAdapter);
				break;
			}

			dayWheel.setCyclic(true);
			// Day index is the day of the month minus one.
			dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

			hourWheel = (WheelView) view.findViewById(R.id.timepicker_hour);
			NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 23, "%02d");
			hourWheel.setAdapter(numericWheelAdapter4);
			hourWheel.setCyclic(true);
			hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));

			minuteWheel = (WheelView) view.findViewById(R.id.timepicker_min);
			NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(
					0, 59, "%02d");
			minuteWheel.setAdapter(numericWheelAdapter5);
			minuteWheel.setCyclic(true);
			minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));

			bindWheelListeners();
			
			timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Wheel indices are turned back into calendar fields with seconds set to zero,
					// e.g. year index 24, month index 1, day index 9 gives 10 February 2024.
					int year = yearWheel.getCurrentItem() + 2000;
					int month = monthWheel.getCurrentItem();
					int day = dayWheel.getCurrentItem() + 1;
					int hour = hourWheel.getCurrentItem();
					int minute = minuteWheel.getCurrentItem();
					calendar.set(year, month, day, hour, minute, 0);
					
					// Editing the start only repairs a start later than the end, by moving the end
					// to one day after the start.
					if (isFrom == 1){
						startTimeView.setText(" " + dateFormat.format(beginCalendar.getTimeInMillis()));
						if(beginCalendar.getTimeInMillis() > endCalendar.getTimeInMillis() ){
							endCalendar.setTimeInMillis(beginCalendar.getTimeInMillis() + 24*3600*1000);
							endTimeView.setText(" " + dateFormat.format(endCalendar.getTimeInMillis()));
						}
					}else{
						// Editing the end repairs a reversed window and then any span over seven
						// days (604,800,000 ms) with an end one day after the start, e.g. start 1
						// Jan 00:00 and end 10 Jan gives end 2 Jan 00:00.
						if(beginCalendar.getTimeInMillis() > endCalendar.getTimeInMillis() ){
							endCalendar.setTimeInMillis(beginCalendar.getTimeInMillis() + 24*3600*1000);
							Toast.makeText(RemotePlaybackChannelActivity.this, resources.getString(R.string.BeginNeedLessThanEnd), Toast.LENGTH_SHORT).show();
						}
						if((endCalendar.getTimeInMillis() - beginCalendar.getTimeInMillis()) > 24*3600*1000*7 ){
							endCalendar.setTimeInMillis(beginCalendar.getTimeInMillis() + 24*3600*1000);
							Toast.makeText(RemotePlaybackChannelActivity.this, resources.getString(R.string.TimeIntervalIsTooLong), Toast.LENGTH_SHORT).show();
						}
						endTimeView.setText(" " + dateFormat.format(endCalendar.getTimeInMillis()));
					}
					
					// Cleared so that a later click builds a new popup.
					timePopup = null;
				}
			});
		}
		
		/**
		 * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
		 */
		private boolean isLeapYear(int year) {
			boolean isYearLeapYear = false;

			if (year % 400 == 0)
				isYearLeapYear = true;
			else if (((year % 4) == 0) && ((year % 100) != 0))
				isYearLeapYear = true;
			else
				isYearLeapYear = false;

			return isYearLeapYear;
		}
		
		/**
		 * One listener is shared by all five wheels and reacts only when the year or month wheel
		 * stops.
		 */
		private void bindWheelListeners() {
			OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(WheelView wheel) {

				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					boolean isYearLeapYear = isLeapYear(yearWheel
							.getCurrentItem() + 2000);

					// Changing the year matters only for February; changing the month resets the
					// day range to that month's length.
					if (wheel == monthWheel || wheel == yearWheel) {
						int maxDays = 0;
						int currentDay = dayWheel.getCurrentItem();
						NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) dayWheel
								.getAdapter();

						switch (monthWheel.getCurrentItem()) {
						// The maxDays values are wheel indices, so 28 means day 29 and 27 means
						// day 28; a day index of 30 (the 31st) becomes 27 in a non-leap February.
						case Calendar.FEBRUARY:
							if (isYearLeapYear) {
								numericWheelAdapter.setRange(1, 29, "%02d");
								maxDays = 28;

								if (currentDay > maxDays)
									currentDay = maxDays;
							} else {
								numericWheelAdapter.setRange(1, 28, "%02d");
								maxDays = 27;

								if (currentDay > maxDays)
									currentDay = maxDays;
							}

							dayWheel.setCurrentItem(currentDay);
							dayWheel.refreshItems();
							break;
						case Calendar.JANUARY:
						case Calendar.MARCH:
						case Calendar.MAY:
						case Calendar.JULY:
						case Calendar.AUGUST:
						case Calendar.OCTOBER:
						case Calendar.DECEMBER:
							numericWheelAdapter.setRange(1, 31, "%02d");
							dayWheel.refreshItems();
							break;
						case Calendar.APRIL:
						case Calendar.JUNE:
						case Calendar.SEPTEMBER:
						case Calendar.NOVEMBER:
							numericWheelAdapter.setRange(1, 30, "%02d");
							dayWheel.refreshItems();
							break;
						}
					}
				}
			};

			// Hour, minute and day wheels also carry the listener, but it does nothing for them.
			yearWheel.addScrollingListener(wheelScrollListener);
			monthWheel.addScrollingListener(wheelScrollListener);
			dayWheel.addScrollingListener(wheelScrollListener);
			hourWheel.addScrollingListener(wheelScrollListener);
			minuteWheel.addScrollingListener(wheelScrollListener);
		}
}
