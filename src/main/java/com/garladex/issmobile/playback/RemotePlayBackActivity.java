/*
 * Plays recorded video, either from a device over the network or from local storage, in one video
 * view. It shows a timeline of recorded segments and has capture, play, sound and fill buttons
 * plus pan and zoom gestures. At creation the launch extra decides the path: lay the shared record
 * list on the timeline and start the first segment, position the timeline at a stored time, or
 * clear the shared playback state. NetApi callbacks feed video frames to a progress handler that
 * moves the timeline and chains to the next segment, and audio goes to a per-start looper thread.
 * The synchronized startPlayback and stopPlayback change the shared PlaybackState and post play or
 * pause messages so the button art changes on the main thread.
 */
package com.garladex.issmobile.playback;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garladex.issmobile.AudioPlayer;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.MenuPopup;
import com.garladex.issmobile.MediaStorage;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.ToolScrollView;
import com.garladex.issmobile.VideoItem;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.alarm.AlarmConfigActivity;
import com.garladex.issmobile.alarm.CallbackReceiver;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.devicemanage.DeviceManagerActivity;
import com.garladex.issmobile.liveplay.MainActivity;
import com.garladex.issmobile.logsearch.LogSearchActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles clicks for the back and config buttons and receives scroll callbacks from the tool bar;
 * the other buttons go through buttonClickListener instead.
 */
public class RemotePlayBackActivity extends Activity implements View.OnClickListener, ToolScrollView.ScrollListener
{
	VideoItem videoItem;
	TextView alarmBadge;
	private ToolScrollView scrollBar;
	private ImageButton scrollFront, scrollNext;
	private Button backButton, configButton;
	private TimelineLayout timeline;
	private HideBarHandler hideBarHandler;
	private PlaybackStateHandler stateHandler;
	private Button captureButton, playButton, soundButton, fillButton;
	
	/**
	 * Compared with the "search" intent extra; a missing extra reads as 0, and any value other
	 * than 1 or 2 resets the playback state.
	 */
	private final int LAUNCH_NONE   = 0;
	private final int LAUNCH_SEARCH = 1;
	private final int LAUNCH_DATE   = 2;
	
	/**
	 * The manager is a singleton, so recordList and playState are the same objects other screens
	 * see, and changes made here stay visible after this activity finishes.
	 */
	public PlaybackManager playbackData = PlaybackManager.getInstance();
	public ArrayList<RecordSegment> recordList = playbackData.records;
	public PlaybackState playState = playbackData.store;
	
	/**
	 * Scratch calendar reused for every timeline time; resetPlayState and the config button store
	 * this same instance as playState.playTime, so later setTimeInMillis calls also move that
	 * stored time.
	 */
	Calendar calendar = Calendar.getInstance();
	private NetApi netApi;
	
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	ActivityTransitions transitionHelper = new ActivityTransitions();
	int alarmCount = 0;
	private CallbackReceiver alarmReceiver;
	private DeviceDatabase alarmCounter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_remote);

		alarmBadge = (TextView) findViewById(R.id.title_alarm_number);
		// Must be assigned before updateAlarmBadge, which reads the unread total from it.
		alarmCounter = DatabaseManager.getInstance().getDeviceDatabase(this);
		updateAlarmBadge();
		
		videoItem = (VideoItem) findViewById(R.id.remote_videoitem);
		videoItem.hideButton();
		videoItem.hideProgress();
		videoItem.setSel(true);
		videoItem.hideIcons();
		videoItem.setText("");
		videoItem.setAddMark(false);
		// The touch listeners are field initializers, so they are already assigned when onCreate
		// runs.
		videoItem.setOnTouchListener(gestureTouchListener);
		
		scrollBar = (ToolScrollView) findViewById(R.id.remote_scrollBar);
		scrollBar.setOnTouchListener(hideBarTouchListener);
		scrollFront = (ImageButton) findViewById(R.id.sremote_croll_front);
		scrollNext = (ImageButton) findViewById(R.id.remote_scroll_next);
		backButton = (Button) findViewById(R.id.remote_left);
		backButton.setOnClickListener(this);
		configButton = (Button) findViewById(R.id.remote_config_btn);
		configButton.setOnClickListener(this);;
		// Drives onScrolled, which fades the two arrow buttons as the bar scrolls.
		scrollBar.setScrollViewCallBack(this);

		timeline = (TimelineLayout) findViewById(R.id.timebar_control);
		timeline.setOnTouchListener(hideBarTouchListener);
		
		// Created on the main thread, so this handler and stateHandler run their handleMessage
		// there; startPlayback and stopPlayback post to them rather than touching views directly.
		hideBarHandler = new HideBarHandler();
		
		stateHandler = new PlaybackStateHandler();

		captureButton = (Button) findViewById(R.id.remote_btn_capturepic);
		captureButton.setOnClickListener(buttonClickListener);
		
		playButton = (Button) findViewById(R.id.remote_btn_play);
		playButton.setOnClickListener(buttonClickListener);
		
		soundButton = (Button) findViewById(R.id.remote_btn_sound);
		soundButton.setOnClickListener(buttonClickListener);
		
		fillButton = (Button) findViewById(R.id.remote_btn_fill);
		fillButton.setOnClickListener(buttonClickListener);
		
		gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		netApi = NetApi.getInstance();
		
		// Called after the timeline and handlers exist, since the listeners use them; dataHandler
		// is only set later, in onStart.
		setupPlaybackListeners();

		int launchMode = getIntent().getIntExtra("search", 0);
		if (launchMode == LAUNCH_SEARCH)
			initFromSearch();
		else if (launchMode == LAUNCH_DATE)
			initFromDate();
		else
			resetPlayState();
		
		// Applies the current orientation once so the first layout matches a later rotation; in
		// landscape this also starts the bar's three-second hide timer.
		onConfigurationChanged(getResources().getConfiguration());
		

		// Registered here and unregistered in onDestroy; the listener set below ignores the event
		// data.
		alarmReceiver = new CallbackReceiver();
		final IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction("com.garladex.issmobile.alarm.NEW");
		registerReceiver(alarmReceiver, receiverFilter);
		alarmReceiver.setListener(new CallbackReceiver.ReceiverCallback() {
			public void onData(String eventServerName, String eventChannelName,
					long eventTime, int eventCameraIndex, int eventType) {
			}
		});
	}
	
	private MenuPopup menuPopup;
	/**
	 * Each call builds a new popup and hides the alarm badge while it is open; the dismiss
	 * listener restores the badge from the database.
	 */
	private void showMenu() {
		final ImageButton menuButton = (ImageButton) findViewById(R.id.remote_menu_btn);
		alarmBadge.setVisibility(View.GONE);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(this);
		menuPopup = new MenuPopup(this);
		menuPopup.toggle(menuButton);
		menuPopup.setMenuListener(new MenuPopup.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int which) {
				menuButton.setVisibility(View.INVISIBLE);
				menuPopup.dismiss();
				Intent intent = null;
				// Index 0 opens live view, 2 log search, 3 device management, 4 alarm
				// configuration and 5 configuration.
				switch (which) {
					case 0:
						intent = new Intent(RemotePlayBackActivity.this,
								MainActivity.class);
						break;
					case 1:
						break;
					case 2:
						intent = new Intent(RemotePlayBackActivity.this,
								LogSearchActivity.class);
						break;
					case 3:
						intent = new Intent(RemotePlayBackActivity.this,
								DeviceManagerActivity.class);
						break;
					case 4:
						intent = new Intent(RemotePlayBackActivity.this,
								AlarmConfigActivity.class);
						break;
					case 5:
						intent = new Intent(RemotePlayBackActivity.this,
								ConfigurationActivity.class);
						break;
				}
				// item 1 is this screen itself
				if (which != 1) {
					startActivity(intent);
					finish();
					transitionHelper.applyDefaultTransition(RemotePlayBackActivity.this);
				}
			}
		});
		// Clearing menuPopup on dismiss lets onConfigurationChanged dismiss only a popup that is
		// actually open.
		menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				menuButton.setVisibility(View.INVISIBLE);
				updateAlarmBadge();
				menuPopup = null;
			}
		});
	}
	
	/**
	 * Caps the shown count: 150 unread shows "99+", 7 shows "7", and 0 or a negative total hides
	 * the badge.
	 */
	void updateAlarmBadge() {
		alarmCount = alarmCounter.getUnreadTotal();
		if (alarmCount > 99) {
			alarmBadge.setText("99+");
			alarmBadge.setVisibility(View.VISIBLE);
		} else if (alarmCount > 0) {
			alarmBadge.setText(String.valueOf(alarmCount));
			alarmBadge.setVisibility(View.VISIBLE);
		} else {
			alarmBadge.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Message 1, posted by startPlayback, shows the pause art; message 2, posted by stopPlayback,
	 * shows the continue art. Both relabel the video as deviceName_channelNo, for example "cam_3"
	 * for device "cam" on channel 3.
	 */
	class PlaybackStateHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
				case 1: // play
					playButton.setBackgroundResource(R.drawable.playback_pause_selector);
					if (playState.deviceName != null)
						videoItem.setText(playState.deviceName + "_" +  playState.channelNo);
					break;
				case 2: // pause
					playButton.setBackgroundResource(R.drawable.playback_continue_selector);
					if ( playState.deviceName != null)
						videoItem.setText(playState.deviceName + "_" +  playState.channelNo);
					break;
			}
		}
	}
	
	/**
	 * recordType 0xff is non-zero, so a later startPlayback takes the network branch rather than
	 * local files; playHandle -1 marks that no session is open.
	 */
	void resetPlayState()
	{
		recordList.clear();
		playState.regType = 0;
		playState.channelNo = 0;
		playState.deviceName = null;
		playState.playSpeed = 0;
		playState.playPosition = 0;
		
		playState.playHandle = -1;
		playState.address =null;
		playState.qrcodeId = null;
		playState.password = null;
		playState.port = 0;
		playState.streamPort = 0;
		playState.recordType = 0xff;
		playState.recordSubType = 0;
		playState.username = null;
		playState.playStatus = 0;
		playState.playTime = calendar;
	}
	
	/**
	 * Index in recordList of the segment now playing; progressHandler compares the frame time with
	 * this entry's endTime.
	 */
	private int segmentIndex = 0;

	void initFromSearch()
	{
		// 0 means the search found nothing; a negative value is turned into a message; a positive
		// value leaves the label unchanged.
		final int errorNo = getIntent().getIntExtra("errorno", 0);

		timeline.reset();
		if (recordList.size() > 0) {
			timeline.setModel(2);
			// Segment times are seconds; multiplying by 1000L in long avoids int overflow, since
			// 1,700,000,000 × 1000 is far past the int range.
			calendar.setTimeInMillis( recordList.get(0).startTime * 1000L);
			timeline.setCurrentTime(calendar);
			for (int i = 0; i <  recordList.size(); i++) {
				Calendar left = Calendar.getInstance();
				Calendar right = Calendar.getInstance();
				left.setTimeInMillis(recordList.get(i).startTime * 1000L);
				right.setTimeInMillis(recordList.get(i).endTime * 1000L);
				timeline.addRange(0, left, right);
			}
			// Plays the first segment from its own start to its end.
			startPlayback(recordList.get(0).startTime, recordList.get(0).endTime, recordList.get(0).size, recordList.get(0).recordInfo, recordList.get(0).fileName);
			segmentIndex = 0;
		}
		else {
			if (errorNo == 0)
				videoItem.setText(playState.deviceName + "_" +  playState.channelNo + ":" + getResources().getString(R.string.NotFoundRecord));
			else if (errorNo < 0) {
				ResultMessages ca = new ResultMessages(RemotePlayBackActivity.this, getResources());
				videoItem.setText(playState.deviceName + "_" +  playState.channelNo + ":" + ca.getErrorMessage(errorNo));
			}
		}
	}
	
	/**
	 * Only positions the timeline and picks segmentIndex; nothing starts playing. The match is
	 * strict on both sides, so a time exactly on a segment boundary selects nothing, and
	 * segmentIndex then keeps its prior value (0 in a new activity).
	 */
	void initFromDate() {
		if ( recordList.size() > 0)
		{
			timeline.setModel(2);
			// From here calendar and playState.playTime are the same object.
			calendar = playState.playTime;
			timeline.setCurrentTime(calendar);
		}

		for (int i = 0; i <  recordList.size(); i++) {
			Calendar left = Calendar.getInstance();
			Calendar right = Calendar.getInstance();
			left.setTimeInMillis( recordList.get(i).startTime * 1000L);
			right.setTimeInMillis( recordList.get(i).endTime * 1000L);
			timeline.addRange(0, left, right);
			if (left.getTimeInMillis() < calendar.getTimeInMillis() &&
					right.getTimeInMillis() > calendar.getTimeInMillis()) {
				segmentIndex = i;
			}
		}
	}
	
	/**
	 * Maps scroll progress to alpha 0–255. For example, percent 50, scroll_y 100 and range_y 300
	 * give maxRange 200 and 0.25 × 255 = 63, so the front arrow gets 63 and the next arrow 192.
	 * With no range left, both arrows become invisible.
	 */
	@Override
	public void onScrolled(int percent, int scroll_y, int range_y)
	{
		int maxRange = range_y - scroll_y ;
		if (maxRange > 0) {
			int ivalue = (int) (((double) (percent) / (double) maxRange) * 255);
			scrollFront.getBackground().setAlpha(ivalue);
			scrollNext.getBackground().setAlpha(255 - ivalue);
		}
		else {
			scrollFront.getBackground().setAlpha(0);
			scrollNext.getBackground().setAlpha(0);
		}
	}
	
	void toggleSound() {
		if (soundEnabled)
			muteSound();
		else
			unmuteSound();
	}

	/**
	 * Removing queued message 0 drops audio buffers not yet played; dataHandler must already have
	 * been set by onStart.
	 */
	void muteSound() {
		dataHandler.removeMessages(0);
		soundEnabled = false;
		soundButton.setBackgroundResource(R.drawable.liveview_sound_off_selector);
	}
	
	/**
	 * While soundEnabled is true, the playback listener forwards audio to dataHandler.
	 */
	void unmuteSound() {
		soundEnabled = true;
		soundButton.setBackgroundResource(R.drawable.liveview_sound_on_selector);
	}

	/**
	 * The fill state is kept in three places that must agree: fillEnabled, the video item and the
	 * button art.
	 */
	void enableFill() {
		fillEnabled = true;
		videoItem.setFillItem(true);
		fillButton.setBackgroundResource(R.drawable.liveview_fillopen_selector);
	}
	
	void disableFill() {
		fillEnabled = false;
		videoItem.setFillItem(false);
		fillButton.setBackgroundResource(R.drawable.liveview_fillclose_selector);
	}

	// shows the control bar and hides it again after three seconds
	void showBarTemporarily()
	{
		// Removing and re-sending message 1 restarts the countdown on each call, so the bar hides
		// three seconds after the last touch.
		findViewById(R.id.remote_bar_layout).setVisibility(View.VISIBLE);
		hideBarHandler.removeMessages(1);
		Message msg = hideBarHandler.obtainMessage(1);
		hideBarHandler.sendMessageDelayed(msg, 3000);
	}

	/**
	 * Only message 1 hides the bar; rotating to portrait removes a pending one so the bar stays
	 * shown.
	 */
	class HideBarHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1:
					findViewById(R.id.remote_bar_layout).setVisibility(View.INVISIBLE);
					break;
			}

		}
	}

	private boolean fillEnabled = false;
	private int currentSeconds = 0;
	/**
	 * Written by the video callback and read by progressHandler to build the current playback
	 * time.
	 */
	private int currentMillisOffset = 0;
	private AudioPlayer audioPlayer = new AudioPlayer();
	private boolean soundEnabled = false;
	/**
	 * True while the user is touching the timeline; frames then stop moving it.
	 */
	private boolean isSeeking = false;

	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
				case R.id.remote_btn_capturepic:
					videoItem.startCapture(playState.deviceName + "_" +playState.channelNo, 1);
					break;
				case R.id.remote_btn_play: {
					// When stopped, finds the segment holding the timeline time (start inclusive,
					// end exclusive) and plays from that second to the segment's end. For example,
					// with segments [100,200) and [300,400), a time of 350 gives i = 1 and plays
					// 350–400. A time in a gap leaves i equal to the list size, so nothing starts.
					// When playing, the button stops playback instead.
					if ( playState.playStatus == 0) {
						calendar.setTimeInMillis(timeline.getCurrentTime());
						int i = 0;
						for (i = 0; i <  recordList.size(); i++) {
							if (calendar.getTimeInMillis() / 1000 >= recordList.get(i).startTime &&
									calendar.getTimeInMillis() / 1000 < recordList.get(i).endTime) {
								break;
							}
						}
						if (i < recordList.size()) {
							startPlayback((int)(calendar.getTimeInMillis()/1000), recordList.get(i).endTime,recordList.get(i).size,recordList.get(i).recordInfo, recordList.get(i).fileName);
							segmentIndex = i;
						}
					}
					else
						stopPlayback( playState.playHandle);
				}
				break;
				case R.id.remote_btn_sound:
					// Sound toggles only while playing; otherwise it is forced off.
					if ( playState.playStatus == 1)
						toggleSound();
					else
						muteSound();
					break;
				case R.id.remote_btn_fill:
					// Fill toggles only after the video item has an image.
					if (videoItem.hasImage()) {
						if (fillEnabled)
							disableFill();
						else
							enableFill();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * recordType 0 plays a local file from the media storage record directory by path; any other
	 * type opens a network session with channelNo - 1 and the segment's size value truncated to
	 * int as rate. A handle of 0 or more sets status 1, posts the play message and resets
	 * lastSecond so the next frame moves the timeline. A negative handle leaves playStatus
	 * unchanged.
	 */
	synchronized void startPlayback(int startTime, int endTime, float rate, int[] timeMap, String path)
	{
		if ( playState.recordType != 0) {
			int ret =  netApi.StartPbs( playState.regType, playState.qrcodeId,  playState.address,  playState.port,  playState.streamPort,  playState.username, playState.password, startTime, endTime, (int) rate, playState.channelNo - 1,  playState.recordType, playState.recordSubType, timeMap);
			 playState.playHandle = ret;
		} else {
			MediaStorage storage = new MediaStorage(this);
			 playState.playHandle = netApi.LocalRecordPlay(storage.getRecordDir(), path, startTime);
		}
		if ( playState.playHandle >= 0) {
			 playState.playStatus = 1;
			Message msg = stateHandler.obtainMessage();
			msg.what = 1;
			stateHandler.sendMessage(msg);
			lastSecond = 0;
		}
	}
	
	/**
	 * Last whole second pushed to the timeline; 0 makes the next frame update it.
	 */
	private int lastSecond = 0;
	/**
	 * Assigned in the instance initializer at the end of the class, so it is already set before
	 * any listener can use it.
	 */
	private Handler progressHandler;
	
	/**
	 * Does nothing when already stopped, so repeated calls cost nothing. It is synchronized
	 * because both the main thread and StopPlaybackThread call it. The network branch blocks the
	 * calling thread for 200 ms after StopPbs. Afterwards the audio player is stopped, the pause
	 * message posted and the handle cleared to -1.
	 */
	synchronized void stopPlayback(int id)
	{
		if ( playState.playStatus != 0) {
			if ( playState.recordType != 0) {
				netApi.StopPbs(id);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				netApi.LocalRecordPlayEnd();
			}
			audioPlayer.stop();
			 playState.playStatus = 0;
			Message msg = stateHandler.obtainMessage();
			msg.what = 2;
			stateHandler.sendMessage(msg);
			 playState.playHandle = -1;
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		// In landscape, any click also restarts the bar's hide timer.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showBarTemporarily();
		}

		switch (v.getId()) {
			case R.id.remote_left:
				showMenu();
				break;
			case R.id.remote_config_btn:
				// Stores the timeline calendar in the shared state before leaving for the channel
				// screen.
				playState.playTime = calendar;
				startActivity(new Intent(this, RemotePlaybackChannelActivity.class));
				finish();
				transitionHelper.applyForwardTransition(this);
				break;
		}
	}	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait cancels a pending hide, leaves fullscreen, shows every section and uses a
        // weight sum of 10.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	hideBarHandler.removeMessages(1);
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        	findViewById(R.id.remote_navigationbar).setVisibility(View.VISIBLE);

        	findViewById(R.id.play_layout_above).setVisibility(View.VISIBLE);

        	findViewById(R.id.play_layout_bottom).setVisibility(View.VISIBLE);

			LinearLayout remotePlay = (LinearLayout) findViewById(R.id.remote_play_layout);
			remotePlay.setWeightSum(10);
			
        	findViewById(R.id.remote_bar_layout).setVisibility(View.VISIBLE);
        }
        // Landscape dismisses an open menu, goes fullscreen, hides the navigation and side
        // sections, uses a weight sum of 6 and starts the hide timer.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if (menuPopup != null)
        		menuPopup.dismiss();

        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	
        	findViewById(R.id.remote_navigationbar).setVisibility(View.GONE);

        	findViewById(R.id.play_layout_above).setVisibility(View.GONE);

        	findViewById(R.id.play_layout_bottom).setVisibility(View.GONE);

			LinearLayout remotePlay = (LinearLayout) findViewById(R.id.remote_play_layout);
			remotePlay.setWeightSum(6);
			
        	showBarTemporarily();
        }
    
    }
	
    
    
    // plays the audio data handed over by the playback listener on its own looper
    class DataThread extends Thread
    {
    	private int dataType;
		private int dataLength;
		private byte[] dataBytes;

		@Override
		public void run()
		{
			super.run();
			// prepare must come first so the new Handler binds to this thread's looper.
			Looper.prepare();
			dataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					Bundle b = msg.getData();
					dataBytes = b.getByteArray("data");
					dataLength = b.getInt("len");
					dataType = b.getInt("type");

					if (audioPlayer.canPlay(dataType)) {
						audioPlayer.play(dataBytes, dataLength);
					}
				}
			};
			// Blocks until onStop quits the looper; the player is stopped only after that.
			Looper.loop();
			audioPlayer.stop();
		}
    }

    /**
     * Volatile so the busy-wait in onStart sees the handler that DataThread assigns.
     */
    private volatile Handler dataHandler;
	View.OnTouchListener hideBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				showBarTemporarily();
			// Returning false lets the scroll bar and timeline still handle the touch themselves.
			return false;
		}
	};

	View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				showBarTemporarily();

			event.getPointerCount();

			// Both detectors get every event, so one finger pans and two fingers zoom; returning
			// true keeps the event from going further.
			gestureDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);
			
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(alarmReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back replaces this screen with live view; every key, Back included, returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			transitionHelper.applyDefaultTransition(this);
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Started here and ended in onStop, so a pause and resume alone keep the one thread. Its
		// handler is waited for, so onStop mutes and quits this thread's looper.
		Handler old = dataHandler;
		// The loop compares with the previous value rather than null because after a restart
		// dataHandler still holds the old thread's handler until the new thread replaces it.
		Thread thread = new DataThread();
		thread.start();
		while (dataHandler == old) Thread.yield();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("111", "onStop");
		// Stopping on a separate thread keeps stopPlayback's 200 ms sleep off the main thread.
		Thread thread = new StopPlaybackThread();
		thread.start();
		// Muting first drops queued audio before the looper quits.
		muteSound();
		// Quitting the looper lets DataThread.run return and release the audio player. onStart
		// starts a fresh DataThread each time.
		dataHandler.getLooper().quit();
	}

	/**
	 * Reads playHandle when the thread runs, not when it is created.
	 */
	class StopPlaybackThread extends Thread {
		@Override
		public void run() {
			super.run();
			stopPlayback( playState.playHandle);
		}
	}
	
	/**
	 * Pans by raw screen-coordinate deltas between events. For example, touching down at x 100 and
	 * then moving to 130 and 135 pans by 30 and then by 5.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private float lastRawX;
		private float lastRawY;
	
		@Override
		public boolean onDoubleTap(MotionEvent e) {

			// A double tap undoes any zoom and pan.
			videoItem.resetZoom();

			return super.onDoubleTap(e);
		}
	
		@Override
		public boolean onDown(MotionEvent e) {
			lastRawX = e.getRawX();
			lastRawY = e.getRawY();
			return super.onDown(e);
		}
	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			final float dx = e2.getRawX() - lastRawX;
			final float dy = e2.getRawY() - lastRawY;
			lastRawX = e2.getRawX();
			lastRawY = e2.getRawY();
	
			videoItem.pan(dx, dy);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	
	}
	
	/**
	 * Zooms by the ratio of span to the previous event's span; going from 200 to 220 zooms by 1.1.
	 * onScaleBegin seeds previousSpan, so the first ratio is about 1.
	 */
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		private float previousSpan;
		private float currentSpan;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			currentSpan = detector.getCurrentSpan();
			final float scale = currentSpan/previousSpan;

			videoItem.zoom(scale, scale);

			previousSpan = detector.getCurrentSpan();

			return false;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			previousSpan = detector.getCurrentSpan();
			currentSpan = detector.getCurrentSpan();

			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	/**
	 * Audio goes through dataHandler, and progress goes through progressHandler. Video frames are
	 * drawn straight into the video item.
	 */
	void setupPlaybackListeners()
	{
		netApi.setPlayBackDataListener(new NetApi.PlayBackListener()
		{
			@Override public void onPlayBackAudio(int roomId, byte[] data, int length, int type)
			{
				// Only forwarded while sound is on; the Bundle keys match the ones DataThread
				// reads.
				if (soundEnabled) {
					Message msg = dataHandler.obtainMessage();
					msg.what = 0;
					Bundle b = new Bundle();
					b.putInt("type", type);
					b.putInt("len", length);
					b.putByteArray("data", data);
					msg.setData(b);
					dataHandler.sendMessage(msg);
				}
			}

			@Override public void onPlayBackStatus(int roomId, int frameRate, int recordTime, int playRate)
			{
				// A frameRate of 255 is handled like a video status of 255: pending progress is
				// dropped and message 1 advances to the next segment.
				if (frameRate == 255) {
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessage(1);
				}
			}

			@Override public void onPlayBackVideo(int index, final byte[] data, final int width, final int height, final int speed, final int frameRate, int sec, int millisec, int status)
			{
				if (status == 255) {
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessage(1);
				}


				// Only statuses below 240 draw a frame; a positive second outside a seek updates
				// progress.
				if (status < 240) {
					videoItem.drawFrame(data, width, height, speed, frameRate, status);

					if (sec > 0 && !isSeeking) {
						currentSeconds = sec;
						currentMillisOffset = millisec;
						// Removing the pending message keeps only the latest position queued.
						progressHandler.removeMessages(0);
						progressHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		
		// Touch down freezes timeline updates. Touch up stops playback and restarts it at the new
		// position with the same lookup as the play button. isSeeking is cleared even when no
		// segment matches.
		timeline.setTimelineListener(new TimelineLayout.PlaybackListener()
		{
			@Override
			public void onZoomFinished()
			{
				isSeeking = false;
			}

			@Override
			public void onDrag()
			{
			}

			@Override public void onTouchDown()
			{
				isSeeking = true;
			}

			@Override public void onTouchUp()
			{
				// Stopping first releases the current handle before a new session opens.
				stopPlayback( playState.playHandle);
				
				calendar.setTimeInMillis(timeline.getCurrentTime());
				int i = 0;
				for (i = 0; i <  recordList.size(); i++) {
					if (calendar.getTimeInMillis() / 1000 >= recordList.get(i).startTime &&
							calendar.getTimeInMillis() / 1000 < recordList.get(i).endTime) {
						break;
					}
				}
				if (i < recordList.size()) {
					startPlayback((int) (calendar.getTimeInMillis() / 1000), recordList.get(i).endTime, recordList.get(i).size, recordList.get(i).recordInfo, recordList.get(i).fileName);
					segmentIndex = i;
				}
				isSeeking = false;
			}
				
		});
	}

	{
		// Built in an instance initializer during construction, so it binds to the main looper
		// like the other handlers.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						// The offset is divided by 1000 before being added to milliseconds; for
						// example, second 1000 with offset 500000 gives 1,000,500 ms.
						calendar.setTimeInMillis(currentSeconds*1000L + currentMillisOffset/1000);
						// The timeline is redrawn at most once per whole second, however many
						// frames arrive in it.
						if ((int)(calendar.getTimeInMillis() / 1000) != lastSecond) {
							timeline.setCurrentTime(calendar);
							lastSecond = (int)(calendar.getTimeInMillis() / 1000);
						}
						// segment finished: continue with the next one
						if ((int)(calendar.getTimeInMillis() / 1000) >=  recordList.get(segmentIndex).endTime) {
							stopPlayback( playState.playHandle);
							// After the last segment, playback stays stopped.
							if ((segmentIndex + 1) <  recordList.size()) {
								startPlayback( recordList.get(segmentIndex + 1).startTime,  recordList.get(segmentIndex + 1).endTime, recordList.get(segmentIndex + 1).size,  recordList.get(segmentIndex + 1).recordInfo,  recordList.get(segmentIndex + 1).fileName);
								segmentIndex += 1;
							}
						}
						break;
					// Unlike case 0, this advances without checking the time.
					case 1:
						stopPlayback( playState.playHandle);
						if ((segmentIndex + 1) <  recordList.size()) {
							startPlayback( recordList.get(segmentIndex + 1).startTime,  recordList.get(segmentIndex + 1).endTime, recordList.get(segmentIndex + 1).size,  recordList.get(segmentIndex + 1).recordInfo,  recordList.get(segmentIndex + 1).fileName);
							segmentIndex += 1;
						}
						break;
				}
			}
		};
	}
}
