/*
 * Collects the conditions for a device log search, runs the search on a worker thread and hands
 * the filtered, sorted records to the results screen. The shared SearchCache supplies the filter
 * and the result list, so a reopened screen restores the device, time range and log type chosen
 * before. Taps on the from and to rows open wheel pickers that write into beginTime or endTime,
 * keep begin before end and limit the end picker's span to seven days. The device list lets one
 * device be checked at a time. SearchThread copies the checked device into the filter, calls the
 * network search, decodes records of 23 ints, and drives the UI through handler messages 1, 2 and
 * 3.
 */
package com.garladex.issmobile.logsearch;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.CheckBoxImageView;
import com.garladex.issmobile.ChannelGroup;
import com.garladex.issmobile.ChannelListAdapter;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.NumericWheelAdapter;
import com.garladex.issmobile.OnWheelScrollListener;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.WheelView;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class LogSearchChannelActivity extends Activity implements OnClickListener {
    /**
     * Formats the begin and end times shown in the two time rows to minute precision; the seconds
     * kept in the calendars are not displayed.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private TitleLayoutFragment titleFragment;
    /**
     * The filter and result list are the singleton's own objects, so changes made here are still
     * there for the next instance of this screen and for the results screen.
     */
    public SearchCache searchCache = SearchCache.getInstance();
    public ArrayList<SearchResult> results = searchCache.results;
    public LogSearchFilter searchParams = searchCache.searchParams;

    private Dialog progressDialog;
    private SearchThread searchThread;
    private DeviceDatabase deviceStore;
    private ArrayList<DeviceInfo> devices;
    private NetApi netApi;
    private Resources resources;
    private AlarmTypeFormatter labels;

    private Button startButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView logTypeView;
    private LinearLayout fromLayout;
    private LinearLayout toLayout;
    private LinearLayout typeLayout;

    private ExpandableListView channelList;
    private ChannelListAdapter channelAdapter;
    private List<ChannelGroup> deviceGroups;

    private PopupWindow popup;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    /**
     * Both start at the current moment; onCreate moves them to today's bounds or to the cached
     * range, and the pickers edit them in place.
     */
    private GregorianCalendar beginTime = new GregorianCalendar();
    private GregorianCalendar endTime = new GregorianCalendar();
    
    // Sorts results newest first.
    public class DescendingComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			SearchResult v1 = (SearchResult)o1;
			SearchResult v2 = (SearchResult)o2;
			
			// Subtracting the second time from the first gives a positive result when o2 is later,
			// which puts larger times first.
			return v2.time - v1.time;
		}
    }
    
    // 1: show the progress dialog, 2: dismiss it, 3: no device selected
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // SearchThread posts these messages and they run on the thread that created this
            // handler, the UI thread, so dialogs and toasts are touched only there; in a search,
            // what 1 is sent before what 2, so progressDialog exists when it is dismissed.
            switch (msg.what) {
                case 1:
                    View v = LayoutInflater.from(LogSearchChannelActivity.this)
                            .inflate(R.layout.downloaddialog, null);
                    v.findViewById(R.id.updateText);
                    ((TextView) v.findViewById(R.id.updateText)).setText(R.string.nothing);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LogSearchChannelActivity.this);
                    builder.setView(v);
                    progressDialog = builder.create();
                    progressDialog.show();
                    // The dialog can't be cancelled by back or outside taps, so it stays until
                    // message 2 dismisses it.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    break;
                case 2:
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.dismiss();
                    break;
                case 3:
                    Toast.makeText(LogSearchChannelActivity.this, resources.getString(R.string.SelectJustOneDevice), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a date/time picker below the anchor and writes the picked value into the calendar.
     *
     * @param anchor
     * @param calendar
     * @param pickerType
     *            1 for the begin time, otherwise the end time
     */
    private void showTimePicker(LinearLayout anchor, final GregorianCalendar calendar, final int pickerType) {

        popup = new PopupWindow(this);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);

        View view = LayoutInflater.from(this).inflate(R.layout.playbacktimepicker, null);
        popup.setContentView(view);

        popup.showAsDropDown(anchor);
        boolean isleap = isLeapYear(calendar.get(Calendar.YEAR));
        // Year
        yearWheel = (WheelView) view.findViewById(R.id.timepicker_year);
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(2000, 2030, "%04d");
        yearWheel.setAdapter(numericWheelAdapter);
        // Wheel positions are offsets from the adapter's first value: year 2000 is position 0.
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 2000);

        // Month
        monthWheel = (WheelView) view.findViewById(R.id.timepicker_month);
        numericWheelAdapter = new NumericWheelAdapter(1, 12, "%02d");
        monthWheel.setAdapter(numericWheelAdapter);
        monthWheel.setCyclic(true);
        // Calendar.MONTH is zero-based like the wheel position, so position 0 shows 01 and stands
        // for January.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));

        // Day
        dayWheel = (WheelView) view.findViewById(R.id.timepicker_day);
        // The first day range follows the calendar's month, and February uses the leap test
        // computed above: 29 days in a leap year, 28 otherwise.
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                numericWheelAdapter = new NumericWheelAdapter(1, 31, "%02d");
                break;
            case Calendar.FEBRUARY:
                if (isleap) {
                    numericWheelAdapter = new NumericWheelAdapter(1, 29, "%02d");
                } else {
                    numericWheelAdapter = new NumericWheelAdapter(1, 28, "%02d");
                }
                break;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                numericWheelAdapter = new NumericWheelAdapter(1, 30, "%02d");
                break;
        }
        dayWheel.setAdapter(numericWheelAdapter);
        dayWheel.setCyclic(true);
        // The day position is the day of month minus one, so day 1 is position 0.
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        // Hour
        hourWheel = (WheelView) view.findViewById(R.id.timepicker_hour);
        numericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
        hourWheel.setAdapter(numericWheelAdapter);
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));

        // Minute
        minuteWheel = (WheelView) view.findViewById(R.id.timepicker_min);
        numericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
        minuteWheel.setAdapter(numericWheelAdapter);
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));

        // Listeners are attached only after every wheel has an adapter, since the listener reads
        // the year, month and day wheels.
        bindWheels();

        // The picked value is applied only when the popup is dismissed, reading each wheel's
        // position back through the same offsets used above.
        popup.setOnDismissListener(new OnDismissListener() {

            public void onDismiss() {
                int year = yearWheel.getCurrentItem() + 2000;
                int month = monthWheel.getCurrentItem();
                int day = dayWheel.getCurrentItem() + 1;
                int hour = hourWheel.getCurrentItem();
                int minute = minuteWheel.getCurrentItem();
                // Seconds are set to zero, so a picked time starts at the full minute.
                calendar.set(year, month, day, hour, minute, 0);
                // For the begin picker, an end earlier than the new begin is pushed to exactly one
                // day (86,400,000 ms) after it; the seven-day limit is not checked on this path.
                if (pickerType == 1) {
                    startTimeView.setText(" " + dateFormat.format(beginTime.getTimeInMillis()));
                    if (beginTime.getTimeInMillis() > endTime.getTimeInMillis()) {
                        endTime.setTimeInMillis(beginTime.getTimeInMillis() + 24 * 60 * 60 * 1000);
                        endTimeView.setText(" " + dateFormat.format(endTime.getTimeInMillis()));
                    }
                } else {
                    // For the end picker, an end before begin is first reset to begin plus one
                    // day, with a warning.
                    if (beginTime.getTimeInMillis() > endTime.getTimeInMillis()) {
                        endTime.setTimeInMillis(beginTime.getTimeInMillis() + 24 * 60 * 60 * 1000);
                        Toast.makeText(LogSearchChannelActivity.this, resources.getString(R.string.BeginNeedLessThanEnd), Toast.LENGTH_SHORT).show();
                    }

                    // A span over seven days (604,800,000 ms, computed as long) is also reset to
                    // one day after begin; for example begin Monday 08:00 and end the next Tuesday
                    // 09:00 spans 8 days 1 hour, so the end becomes Tuesday 08:00.
                    if ((endTime.getTimeInMillis() - beginTime.getTimeInMillis()) > 7 * 24 * 3600 * 1000L) {
                        endTime.setTimeInMillis(beginTime.getTimeInMillis() + 24 * 60 * 60 * 1000);
                        Toast.makeText(LogSearchChannelActivity.this, resources.getString(R.string.TimeIntervalIsTooLong), Toast.LENGTH_SHORT).show();
                    }
                    endTimeView.setText(" " + dateFormat.format(endTime.getTimeInMillis()));
                }
                // Clearing popup drops the reference once the picker closes; each tap builds a
                // fresh popup and fresh wheels.
                popup = null;
            }
        });

    }

    private boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is leap because it divides by 400, 1900 is not because it divides
        // by 100 but not by 400, and 1996 is leap because it divides by 4.
        return year % 400 == 0 || (year % 100 != 0 && year % 4 == 0);
    }

    // Keeps the day wheel's range in step with the selected year and month.
    private void bindWheels() {

        // One listener is shared by all five wheels; it acts only when the year or month wheel
        // stops, and then recomputes the day range for the selected month.
        OnWheelScrollListener listener = new OnWheelScrollListener() {

            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                // The leap test uses the year now on the wheel, so changing only the year between
                // a leap and a non-leap year resizes February.
                boolean isLeap = isLeapYear(yearWheel.getCurrentItem() + 2000);
                if (wheel == monthWheel || wheel == yearWheel) {
                    int currentDay = dayWheel.getCurrentItem();
                    NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) dayWheel.getAdapter();
                    switch (monthWheel.getCurrentItem()) {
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
                        case Calendar.FEBRUARY:
                            if (isLeap) {
                                numericWheelAdapter.setRange(1, 29, "%02d");
                                // Clamping keeps the day position inside the shorter range:
                                // position 30 (day 31) in March becomes 28 (day 29) in a leap
                                // February, or 27 (day 28) otherwise; the 30-day months only reset
                                // the range.
                                if (currentDay > 28)
                                    currentDay = 28;
                            } else {
                                numericWheelAdapter.setRange(1, 28, "%02d");
                                if (currentDay > 27)
                                    currentDay = 27;
                            }
                            dayWheel.setCurrentItem(currentDay);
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

        // The hour, minute and day wheels also get the listener, but the wheel check above makes
        // it do nothing for them.
        yearWheel.addScrollingListener(listener);
        monthWheel.addScrollingListener(listener);
        dayWheel.addScrollingListener(listener);
        hourWheel.addScrollingListener(listener);
        minuteWheel.addScrollingListener(listener);
    }
    
    /**
     * Copies the connection details of the checked device into the filter and returns 1, or
     * returns -1 when no device entry matches; SearchThread turns a negative result into message
     * 3.
     */
    public int fillSearchParams(LogSearchFilter searchParams) {
    	
    	// The id stays -1 when no group is checked; otherwise the first checked group in list
    	// order is used.
    	int deviceId = -1;
		for (ChannelGroup channelGroup : deviceGroups) {
	    	if (channelGroup.isChecked()) {
	    		deviceId = channelGroup.getGroupId();
	    		break;
	    	}
	    }
		
		boolean hasChecked = false;
	    // Devices are matched to the group by id, since refreshDeviceList builds each group from a
	    // device's id.
	    for (int i = 0; i < devices.size(); i++) {
	    	DeviceInfo deviceInfo = devices.get(i);
	    	if (deviceInfo.getId() == deviceId) {
		    	searchParams.regType = deviceInfo.regtype;
				searchParams.qrcodeId = deviceInfo.qrcode_id;
				searchParams.address = deviceInfo.address;
				searchParams.port = deviceInfo.port;

				searchParams.streamPort = deviceInfo.stream_port;
				searchParams.username = deviceInfo.username;
				searchParams.password = deviceInfo.password;
				searchParams.title = deviceInfo.nickname;
				hasChecked = true;
	    	}
	    }
	    if (hasChecked) {
	    	return 1;
	    } else {
	    	return -1;
	    }
	}
	
    void setupTitleBar() {
		// Setup title bar
    	titleFragment = (TitleLayoutFragment)getFragmentManager().findFragmentById(R.id.remote_channel_navigationbar);
    	titleFragment.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.ConditionsOfSearch));
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {

			@Override
			public void onLeftClick() {

				// The title bar's back button and the hardware back key both open
				// ConfigurationActivity and finish this screen.
				Intent intent = new Intent(LogSearchChannelActivity.this, ConfigurationActivity.class);
				startActivity(intent);
				finish();
	        	new ActivityTransitions().applyBackTransition(LogSearchChannelActivity.this);
				
			}

			@Override
			public void onRightClick() {

			}

		});

    }
    
    /**
     * Rebuilds the device groups from the database and checks again the device the cached filter
     * last searched, so returning to this screen keeps the earlier choice.
     */
    void refreshDeviceList() {

        deviceGroups.clear();
        
        devices.clear();
		deviceStore.loadAllDevices(devices);

		for (DeviceInfo deviceInfo : devices) {
	        ChannelGroup channelGroup = new ChannelGroup(deviceInfo.getId(), deviceInfo.getNickname(), ChannelGroup.GroupType.DEVICE);
	        // Devices of regType 3 are matched by their qrcode id; all other types are matched by
	        // address and port, with the same regType.
	        if (searchParams.regType == 3) {
		    	if (searchParams.regType == deviceInfo.getRegtype() && deviceInfo.getQrcodeId().equals(searchParams.qrcodeId) ) {
		    		channelGroup.setChecked(true);
		    	}
	        } else {
		    	if (searchParams.regType == deviceInfo.getRegtype() && deviceInfo.getAddress().equals(searchParams.address) && deviceInfo.port == searchParams.port ) {
		    		channelGroup.setChecked(true);
		    	}
	        }
	        deviceGroups.add(channelGroup);
		}
        // The adapter holds deviceGroups itself, so the list is cleared and refilled in place and
        // the adapter is then told to redraw.
        channelAdapter.notifyDataSetChanged();

    }
    
    void setupListeners() {

		// Tapping a group row and tapping its check icon both make the choice exclusive: the
		// touched group is checked and every other group is unchecked.
		channelList.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
                for (int i = 0; i < deviceGroups.size(); i++) {
                	ChannelGroup g = deviceGroups.get(i);
                	if (i == groupPosition) {
                        g.setChecked(true);
                	} else {
                        g.setChecked(false);
                	}
                }
                channelAdapter.notifyDataSetChanged();
				// Returning false leaves the tap unhandled, so the list still runs its default
				// group-click behaviour, such as expanding.
				return false;
			}
		});
		
		channelAdapter.setOnCheckClickListener(new ChannelListAdapter.OnCheckClickListener() {
			
			@Override
			public void onCheckClick(int index, CheckBoxImageView.CheckedType checked) {
                for (int i = 0; i < deviceGroups.size(); i++) {
                	ChannelGroup g = deviceGroups.get(i);
                	if (i == index) {
                        g.setChecked(true);
                	} else {
                        g.setChecked(false);
                	}
                }
                channelAdapter.notifyDataSetChanged();
			}
		});

    }

    /**
     * Display names for each log type index, filled in onCreate from AlarmTypeFormatter; index 0
     * makes the search apply no type filter.
     */
    static public String[] logTypeNames;
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remote_channel_from:
                showTimePicker(fromLayout, beginTime, 1);
                break;
            case R.id.remote_channel_to:
                showTimePicker(toLayout, endTime, 0);
                break;
            case R.id.remote_channel_type:
            	// The chosen list position is stored directly as searchParams.logType, so the
            	// positions have to line up with the type codes in each record's second int.
            	new AlertDialog.Builder(this).setItems(logTypeNames, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				logTypeView.setText(logTypeNames[which]);
        				searchParams.logType = which;
        			}
        		}).show();

                break;
            case R.id.playback_start_button:
                // The network search runs off the main thread; results come back through handler
                // and the next screen.
                // A second tap while a search still runs is ignored, so one search fills the list.
                if (searchThread != null && searchThread.isAlive())
                    break;
                // The thread is an inner class and reads this activity's beginTime, endTime and
                // device groups.
                searchThread = new SearchThread();
                searchThread.start();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_channel);

        setupTitleBar();

        startButton = (Button) findViewById(R.id.playback_start_button);
        startButton.setText(R.string.StartSearch);
        startButton.setOnClickListener(this);

        startTimeView = (TextView) findViewById(R.id.remote_start_time);
        endTimeView = (TextView) findViewById(R.id.remote_end_time);
        logTypeView = (TextView) findViewById(R.id.remote_recorder_type);

        fromLayout = (LinearLayout) findViewById(R.id.remote_channel_from);
        fromLayout.setOnClickListener(this);
        toLayout = (LinearLayout) findViewById(R.id.remote_channel_to);
        toLayout.setOnClickListener(this);
        typeLayout = (LinearLayout) findViewById(R.id.remote_channel_type);
        typeLayout.setOnClickListener(this);

        netApi = NetApi.getInstance();
        resources = getResources();
        deviceStore = DatabaseManager.getInstance().getDeviceDatabase(this);
        
        deviceGroups = new ArrayList<ChannelGroup>();
        devices = new ArrayList<DeviceInfo>();
        
        labels = new AlarmTypeFormatter(resources);

    	// Setup ui
		channelList = (ExpandableListView) findViewById(R.id.remote_channel_expandablelistview);
		// The adapter has to exist before setupListeners and refreshDeviceList run, because both
		// use channelAdapter.
		channelAdapter = new ChannelListAdapter(LogSearchChannelActivity.this, deviceGroups);
		channelAdapter.setCheckIcons(R.drawable.bn_checkbox_half, R.drawable.bn_checkbox_half, R.drawable.bn_checkbox_none);
        channelList.setAdapter(channelAdapter);
        
        setupListeners();

        refreshDeviceList();
        
        // Default range: today from 00:00:00 to 23:59:59
        beginTime.set(beginTime.get(Calendar.YEAR), beginTime.get(Calendar.MONTH), beginTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endTime.set(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        // A cached range from an earlier search, stored in seconds, replaces today's default; both
        // values have to be non-zero for it to be used.
        if ((searchParams.startTime != 0) && (searchParams.endTime != 0 )) {
        	beginTime.setTimeInMillis(searchParams.startTime * 1000L);
        	endTime.setTimeInMillis(searchParams.endTime * 1000L);
        }

        startTimeView.setText(" " + dateFormat.format(beginTime.getTimeInMillis()));
        endTimeView.setText(" " + dateFormat.format(endTime.getTimeInMillis()));

        // logTypeNames is rebuilt on each create; the saved logType indexes into it, so it has to
        // be below typeCount.
        logTypeNames = new String[labels.typeCount];
        for (int i = 0; i < labels.typeCount; i++) {
        	logTypeNames[i] = labels.getTypeName(i);
        }
        logTypeView.setText(logTypeNames[searchParams.logType]);

    }


    /**
     * Runs one search: reads the chosen device and range, queries the device, decodes and filters
     * the records into the shared results list, then opens LogSearchActivity and finishes this
     * screen.
     */
    class SearchThread extends Thread {
        @Override
        public void run() {
            super.run();
            
            // Room for 1024 records of 23 ints each.
            int[] logRecords = new int[1024 * 23];
            
            // Calendar milliseconds become Unix seconds, the unit the filter and the records use;
            // the int casts below keep them as 32-bit values.
            long starttime = beginTime.getTimeInMillis() / 1000;
            long endtime = endTime.getTimeInMillis() / 1000;
            
            // This check runs before the progress dialog is shown, so only the toast of message 3
            // appears and no dialog is left open.
            if (fillSearchParams(searchParams) < 0) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                return;
            }
            
            searchParams.startTime = (int)starttime;
            searchParams.endTime = (int)endtime;

            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            
            // The shared list is emptied before the call, so old results don't mix with new ones.
            results.clear();
			// The return value serves as the record count for decoding and is passed to the
			// results screen as errorno.
			int ret = netApi.SearchLogs2(
					searchParams.regType,
					searchParams.qrcodeId,
					searchParams.address,
					searchParams.port,
					searchParams.streamPort,
					searchParams.username,
					searchParams.password,
					searchParams.startTime,
					searchParams.endTime,
					logRecords);
            
            // Each record spans 23 ints: six values, an IPv4 address, then a 64-byte description.
            String address = new String();
            // index grows by 22 while i grows by 1, so i + index is 23 * i, the first int of
            // record i; for example, record 2 starts at int 46.
            for (int i = 0, index = 0; i < ret; i++, index += 22) {
            	
                byte[] addressBytes = new byte[4];
                for (int j = 0; j < 4; j++) {
                    // The address int is split lowest byte first, and the lowest byte becomes the
                    // first dotted number; masking with 0xFF turns the signed bytes back into 0 to
                    // 255.
                    addressBytes[j] = (byte) (logRecords[i + index + 6] >> j * 8);
                }
                address = (addressBytes[0] & 0xFF) + "." + (addressBytes[1] & 0xFF) + "." + (addressBytes[2] & 0xFF) + "." + (addressBytes[3] & 0xFF);

                // The String built from these bytes uses the platform default charset and keeps
                // all 64 bytes, including any trailing zeros.
                byte[] descriptionBytes = new byte[64];
                // index1 is 3 * j, so k + j + index1 is 4 * j + k: the 16 ints at offsets 7 to 22
                // each give four bytes, lowest first, so int 1 fills bytes 4 to 7.
                for (int j = 0, index1 = 0; j < 16; j++, index1 += 3) {
                    for (int k = 0; k < 4; k++) {
                        descriptionBytes[k + j + index1] = (byte) (logRecords[i + index + 7 + j] >> k * 8);
                    }
                }

                
                // logType 0 keeps every type, and any other value keeps only records whose second
                // int equals it; both branches then keep only records whose time lies in the
                // searched range, endpoints included.
                if (searchParams.logType == 0) {
                    SearchResult result = new SearchResult(
                    		logRecords[i + index + 0],
							logRecords[i + index + 1],
							logRecords[i + index + 2],
							logRecords[i + index + 3],
                    		logRecords[i + index + 4],
                    		logRecords[i + index + 5],
							address,
							new String(descriptionBytes));
                    if ((searchParams.startTime <= result.time) && (result.time <= searchParams.endTime)) {
                    	results.add(result);
                    }
                } else {
                	if (logRecords[i + index + 1] == searchParams.logType) {
                        SearchResult result = new SearchResult(
                        		logRecords[i + index + 0],
								logRecords[i + index + 1],
								logRecords[i + index + 2],
								logRecords[i + index + 3],
                        		logRecords[i + index + 4],
                        		logRecords[i + index + 5],
								address,
								new String(descriptionBytes));
                        if ((searchParams.startTime <= result.time) && (result.time <= searchParams.endTime)) {
                        	results.add(result);
                        }
                	}
                }
                
            }
            
            // Results are sorted newest first before the results screen reads the shared list.
            if (results.size() > 1) {
                Collections.sort(results, new DescendingComparator());
            }
            
            // Message 2 is sent after sorting, so the dialog closes once the results are ready.
            msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);

            // The results screen gets the count, the raw return value and a search flag of 1 as
            // extras, while the records themselves travel through SearchCache.
            Intent intent = new Intent(LogSearchChannelActivity.this, LogSearchActivity.class);
            intent.putExtra("lognum", results.size());
            intent.putExtra("errorno", ret);
            intent.putExtra("search", 1);
            startActivity(intent);
    		finish();
            new ActivityTransitions().applyDefaultTransition(LogSearchChannelActivity.this);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens ConfigurationActivity and finishes this screen; super still receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, ConfigurationActivity.class);
            startActivity(intent);
    		finish();
           new ActivityTransitions().applyBackTransition(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
