/*
 * Plays back locally stored recordings in a video view, with a timeline for seeking and buttons
 * for play/pause, sound, snapshot and fill. The segment list and playback state come from the
 * shared PlaybackManager singleton. initTimeline draws one range per segment and starts the first
 * one. NetApi callbacks draw video frames directly and post their time stamps to timeHandler,
 * which moves the timeline; a status of 0xff stops playback through the same handler. While sound
 * is on, audio packets go to playbackHandler, whose looper runs on a DataThread started in
 * onResume and quit in onPause. In landscape the navigation and side layouts are hidden, and
 * BarHideHandler hides the control bar 3 seconds after the last touch.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.NetApi.PlayBackListener;
import com.garladex.issmobile.R;
import com.garladex.issmobile.ToolScrollView;
import com.garladex.issmobile.ToolScrollView.ScrollListener;
import com.garladex.issmobile.VideoItem;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.AudioPlayer;
import com.garladex.issmobile.playback.PlaybackManager;
import com.garladex.issmobile.playback.PlaybackState;
import com.garladex.issmobile.playback.RecordSegment;
import com.garladex.issmobile.playback.TimelineLayout;
import com.garladex.issmobile.playback.TimelineLayout.PlaybackListener;
import com.garladex.issmobile.MediaStorage;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnClickListener for the back button and ScrollListener so the tool bar's arrow
 * buttons fade with the scroll position.
 */
public class FilePlayBackActivity extends Activity implements OnClickListener, ScrollListener{

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private  ImageButton frontButton;
	private  ImageButton nextButton;
	private  Button backButton;
	private  ToolScrollView scrollBar;
	private TimelineLayout timeline;
	
	private Button captureButton;
	private Button playButton;
	private Button soundButton;
	private Button fillButton;
	
	private BarHideHandler barHandler;
	private PlayStateHandler stateHandler;
	/**
	 * Volatile because DataThread assigns it on its own thread, while the UI thread and the NetApi
	 * callback read it; onResume spins until the new value appears.
	 */
	private volatile Handler playbackHandler;
	
	private NetApi netApi;
	/**
	 * These values are compared with playbackState.playStatus and also serve as message codes for
	 * stateHandler. They are compile-time constants, so the handler's switch can use them as case
	 * labels.
	 */
	private final int stateIdle = 0;
	private final int statePlaying = 1;
	private final int statePaused = 2;
	/**
	 * Taken from the singleton in the constructor; segments refers to the list in
	 * playbackManager.records, not a copy of it.
	 */
	public PlaybackManager playbackManager;
	public ArrayList<RecordSegment> segments;
	public  PlaybackState playbackState;
	Calendar calendar;
	
	ActivityTransitions navigator;
	
	/**
	 * True from a timeline touch-down until release or zoom end; while set, frame time stamps do
	 * not move the timeline.
	 */
	private boolean seeking;
	private boolean fillMode;
	/**
	 * Last frame time written by the playback callback and read by timeHandler on the UI thread.
	 */
	private int timeSec;
	private int timeFraction;
	
	private AudioPlayer audioPlayer;
	private boolean soundOn;
	
	private int currentSegment;
	/**
	 * Second last pushed to the timeline; startPlayback sets it to 0 so the first frame after a
	 * start always updates the timeline.
	 */
	private int lastSecond;

	
	VideoItem videoView;

	/**
	 * Sets up the state that needs no views; views are bound in onCreate.
	 */
	public FilePlayBackActivity()
	{
		playbackManager = PlaybackManager.getInstance();
		segments = playbackManager.records;
		playbackState = playbackManager.store;
		calendar = Calendar.getInstance();
		navigator = new ActivityTransitions();
		seeking = false;
		fillMode = false;
		timeSec = 0;
		timeFraction = 0;
		audioPlayer = new AudioPlayer();
		soundOn = false;
		currentSegment = 0;
		lastSecond =0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the remote view layout, hiding its config button and restyling its left button as
		// a back button.
		setContentView(R.layout.activity_remote); 
		findViewById(R.id.remote_config_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.remote_left).setBackgroundResource(R.drawable.button_back_selector);
		videoView = (VideoItem) findViewById(R.id.remote_videoitem);
		videoView.hideButton();
		videoView.hideProgress();
		videoView.setSel(true);
		videoView.hideIcons();
		videoView.setText("");
		videoView.setOnTouchListener(videoTouchListener);
		
		scrollBar = (ToolScrollView) findViewById(R.id.remote_scrollBar);
		// Touches on the scroll bar and timeline only reveal the control bar; the listener returns
		// false, so the views still handle the touch themselves.
		scrollBar.setOnTouchListener(showBarTouchListener);
		frontButton = (ImageButton)findViewById(R.id.sremote_croll_front);
		nextButton = (ImageButton)findViewById(R.id.remote_scroll_next);
		backButton = (Button)findViewById(R.id.remote_left);
		backButton.setOnClickListener(this);
		scrollBar.setScrollViewCallBack(this);  
		timeline=(TimelineLayout) findViewById(R.id.timebar_control); 
		timeline.setOnTouchListener(showBarTouchListener);
		barHandler = new BarHideHandler();
		stateHandler = new PlayStateHandler();
		
		captureButton = (Button) findViewById(R.id.remote_btn_capturepic);
		captureButton.setOnClickListener(controlClickListener);
		playButton = (Button) findViewById(R.id.remote_btn_play);
		playButton.setOnClickListener(controlClickListener);
		soundButton = (Button) findViewById(R.id.remote_btn_sound);
		soundButton.setOnClickListener(controlClickListener);
		fillButton = (Button) findViewById(R.id.remote_btn_fill);
		fillButton.setOnClickListener(controlClickListener);
		

		gestureDetector = new GestureDetector(this,new GestureListener());
		scaleDetector = new ScaleGestureDetector(this,new ScaleListener());
		netApi = NetApi.getInstance();
		
		// Listeners are registered before initTimeline starts playback, so the first frames
		// already have a receiver. stateHandler, created above, must exist before startPlayback
		// posts to it.
		registerListeners();
		initTimeline();
		// Applies the layout for the current orientation at startup, as on a rotation.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	/**
	 * Segment times are seconds since the epoch and are multiplied by 1000L as long values. For
	 * example, 1,700,000,000 × 1000 would overflow an int.
	 */
	void initTimeline()
	{
		timeline.reset();
		if(segments.size()>0)
		{
			timeline.setModel(2); 
			calendar.setTimeInMillis(segments.get(0).startTime *1000L);
			timeline.setCurrentTime(calendar); 
		}
		for(int i=0;i<segments.size();i++)
		{
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			start.setTimeInMillis(segments.get(i).startTime * 1000L);
			end.setTimeInMillis(segments.get(i).endTime * 1000L);
			// Each segment becomes a range on track 0 of the timeline.
			timeline.addRange(0,start, end);
		}
		// Starts from the first segment's start time, when there is one; currentSegment is set only
		// after the call.
		if(segments.size()>0)
			startPlayback(segments.get(0).startTime,segments.get(0).endTime,segments.get(0).size,segments.get(0).recordInfo,segments.get(0).fileName);
		currentSegment = 0;
	}
	
	/**
	 * Synchronized with startPlayback because it is called from the UI thread and from
	 * StopPlaybackThread. It does nothing when already idle, so a 0xff status and a user tap end
	 * the NetApi playback only once.
	 */
	synchronized void stopPlayback(int handle)
	{
		if(playbackState.playStatus != stateIdle)
		{
			netApi.LocalRecordPlayEnd();
			audioPlayer.stop();
			playbackState.playStatus = stateIdle;
			// The statePaused message switches the play button to its continue icon on the UI
			// thread.
			Message message = stateHandler.obtainMessage();  
			message.what = statePaused;
			stateHandler.sendMessage(message);
			playbackState.playHandle = -1;
		}
	}
	
	/**
	 * Opens the file under the record directory at startTime (in seconds). A negative handle
	 * leaves playStatus unchanged and sends no message.
	 */
	synchronized void startPlayback(int startTime,int endTime,float size,int[] recordInfo,String path)
	{
		MediaStorage storage = new MediaStorage(this);
		playbackState.playHandle = netApi.LocalRecordPlay(storage.getRecordDir(), path, startTime);
		if(playbackState.playHandle >= 0)
		{
			playbackState.playStatus = statePlaying;
			Message message = stateHandler.obtainMessage();  
			message.what = statePlaying;
			stateHandler.sendMessage(message);
			lastSecond = 0;
		}
	}
	
	/**
	 * Lets onPause end playback without blocking the UI thread on the NetApi call.
	 */
	class StopPlaybackThread extends Thread{
		
		@Override
		public void run() {
			super.run(); 
			stopPlayback(playbackState.playHandle);
		}
	}
	
	@Override 
	public void  onScrolled(int scrollX, int width, int scrollWidth) {
		// Alpha is scrollX scaled to 0..255 by the range. Example: scrollX 30, range 60 gives 127
		// for the front arrow and 128 for the next arrow.
		int scrollRange = scrollWidth - width;
		if(scrollRange >0){
			int alphacurrent =  (int)((double) scrollX/scrollRange *255);
			frontButton.getBackground().setAlpha(alphacurrent); 
			nextButton.getBackground().setAlpha(255-alphacurrent);
		}else{
			// With no room to scroll, both arrows are made fully transparent.
			frontButton.getBackground().setAlpha(0);
			nextButton.getBackground().setAlpha(0);
		}
	}
	
	/**
	 * Created in onCreate on the UI thread, so its messages run on the main looper and can touch
	 * views even when posted from other threads. The caption is deviceName_channelNo; for example,
	 * device "Cam" on channel 3 shows "Cam_3".
	 */
	class PlayStateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case statePaused:
				playButton.setBackgroundResource(R.drawable.playback_continue_selector);
				if(playbackState.deviceName !=null)
					videoView.setText(playbackState.deviceName +"_"+playbackState.channelNo);
				break;
			case statePlaying:
				playButton.setBackgroundResource(R.drawable.playback_pause_selector);
				if(playbackState.deviceName !=null)
					videoView.setText(playbackState.deviceName +"_"+playbackState.channelNo);
				break;
			}
		}
	}
	
	void toggleSound()
	{
		if(soundOn)
			muteSound();
		else
			unmuteSound();
	}
	
	void muteSound()
	{
		// Drops audio packets already queued, so nothing more plays after muting.
		playbackHandler.removeMessages(0);
		soundOn = false;
		soundButton.setBackgroundResource(R.drawable.liveview_sound_off_selector);
	}
	
	void unmuteSound()
	{
		soundOn = true;
		soundButton.setBackgroundResource(R.drawable.liveview_sound_on_selector);
	}
	
	/**
	 * Fill stretches the image in videoView and swaps the fill button icon; disableFill reverses
	 * both.
	 */
	void enableFill()
	{
		fillMode = true;
		videoView.setFill(true);
		fillButton.setBackgroundResource(R.drawable.liveview_fillopen_selector);
	}
	
	void disableFill()
	{
		fillMode = false;
		videoView.setFill(false);
		fillButton.setBackgroundResource(R.drawable.liveview_fillclose_selector);
	}

	/**
	 * Any pending hide message is removed first, so each call restarts the 3000 ms countdown
	 * before the bar disappears.
	 */
	void showControls()
	{
		findViewById(R.id.remote_bar_layout).setVisibility(View.VISIBLE);
		barHandler.removeMessages(1);
		Message message = barHandler.obtainMessage(1);
		barHandler.sendMessageDelayed(message, 3000);
	}
	
	OnTouchListener showBarTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				showControls();
			}
			return false;
		}
	}; 
	
	
	/**
	 * Every event goes to both detectors, so a one-finger pan and a two-finger pinch both work. It
	 * returns true to keep receiving the move and up events that these detectors need.
	 */
	OnTouchListener videoTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				showControls();
			}
			
			event.getPointerCount();
			gestureDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);
			return true;
		}
	};
	
	void registerListeners()
	{
		// Frames with status below 240 are drawn. A status of 0xff from either the video or the
		// status callback removes pending time updates and queues a stop on timeHandler.
		netApi.setPlayBackDataListener(new PlayBackListener() {
			@Override
			public void onPlayBackVideo(int chan, byte[] data, int width, int height, int speed, int frameRate, int sec, int msec,int status) 
			{
				if(status == 0xff)
				{
					timeHandler.removeMessages(0);
					timeHandler.sendEmptyMessage(1);
				}
				if(status < 240)
				{
					videoView.drawFrame(data, width, height, speed, frameRate, status);
					// Only positive times outside a seek are stored. At most one time-update
					// message is kept pending, and it reads the newest values.
					if(sec > 0)
						if(seeking ==false)
						{
							timeSec = sec;
							timeFraction = msec;
							timeHandler.removeMessages(0);
							timeHandler.sendEmptyMessage(0);
						}
				}
			}
			@Override
			public void onPlayBackStatus(int conn, int status, int chan, int param) 
			{
				if(status == 0xff)
				{
					timeHandler.removeMessages(0);
					timeHandler.sendEmptyMessage(1);
				}
			}
			@Override
			public void onPlayBackAudio(int chan, byte[] data, int len, int key) 
			{
				// The bundle keys type, len and data are the ones DataThread's handler reads back.
				if(soundOn)
				{
					Message msg= playbackHandler.obtainMessage();
					msg.what = 0;
					Bundle b = new Bundle();
					b.putInt("type", key);
					b.putInt("len", len);
					b.putByteArray("data", data);
					msg.setData(b);
					playbackHandler.sendMessage(msg); 
				}
			}
		});
		// onTouchUp stops playback and then looks for the segment whose start is at or before the
		// chosen second and whose end lies after it. For example, with segments [100,200) and
		// [300,400), a time of 250 matches none and playback stays stopped, while 300 matches
		// index 1 and starts there.
		timeline.setTimelineListener(new PlaybackListener() {
			@Override
			public void onZoomFinished() 
			{
				seeking = false;
			}
			@Override
			public void onTouchUp() 
			{
				stopPlayback(playbackState.playHandle);
				
				calendar.setTimeInMillis(timeline.getCurrentTime());
				// find the segment that contains the selected time
				int segIndex = 0;
				while(segIndex < segments.size())
					if((calendar.getTimeInMillis()/1000 >= segments.get(segIndex).startTime) &&
							(segments.get(segIndex).endTime > calendar.getTimeInMillis()/1000))
						break;
					else
						segIndex++; 
				if(segIndex < segments.size())
				{
					startPlayback((int)(calendar.getTimeInMillis()/1000),segments.get(segIndex).endTime,segments.get(segIndex).size,segments.get(segIndex).recordInfo,segments.get(segIndex).fileName);
					currentSegment = segIndex;
				}
				seeking = false;
			}
			@Override
			public void onTouchDown() {
				seeking = true;
			} 
			@Override
			public void onDrag() {
				
			}
		});
	}
	
	
	/**
	 * Play starts from the timeline's current time using the same segment lookup as a timeline
	 * release, or stops playback if it is not idle. Sound toggles only while playing and is
	 * otherwise forced off. Fill changes only once the view has an image.
	 */
	OnClickListener controlClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remote_btn_capturepic:
				{
					videoView.startCapture(playbackState.deviceName+"_"+playbackState.channelNo, 1);
				}
				break;
			case R.id.remote_btn_play:
				
				if(playbackState.playStatus == stateIdle)
				{
					calendar.setTimeInMillis(timeline.getCurrentTime());
					// find the segment that contains the selected time
					int segIndex = 0;
					
					while(segIndex < segments.size())
						if((calendar.getTimeInMillis()/1000 >= segments.get(segIndex).startTime) &&
								(segments.get(segIndex).endTime > calendar.getTimeInMillis()/1000))
							break;
						else
							segIndex++; 
					if(segIndex< segments.size())
					{
						startPlayback((int)(calendar.getTimeInMillis()/1000),segments.get(segIndex).endTime,segments.get(segIndex).size,segments.get(segIndex).recordInfo,segments.get(segIndex).fileName);
						currentSegment = segIndex;
					}
				}
				else
				{
					stopPlayback(playbackState.playHandle);
				}
				break;
			case R.id.remote_btn_sound:
				
				if(playbackState.playStatus == statePlaying)
					toggleSound();
				else
					muteSound();
				break;
			case R.id.remote_btn_fill:
					
				if(videoView.hasImage())
				{
					if(fillMode)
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
	 * Pans by the change in raw screen coordinates since the previous event. onDown records the
	 * starting point, so the first scroll step measures from the finger-down position.
	 */
	public class GestureListener extends SimpleOnGestureListener{
		
		private float lastRawX = 0;
		private float lastRawY = 0;
		
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			videoView.resetZoom();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			lastRawX = e.getRawX();
			lastRawY = e.getRawY();
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			float mx = e2.getRawX() - lastRawX;
			float my = e2.getRawY() - lastRawY;
			lastRawX = e2.getRawX();
			lastRawY = e2.getRawY();
			
			videoView.pan(mx,my);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
	}
	
	/**
	 * Each onScale zooms by the ratio of the current span to the previous one, so the factors
	 * multiply up over the gesture. For example, spans of 200 then 220 give a factor of 1.1.
	 */
	public class ScaleListener implements OnScaleGestureListener{


		private float lastSpan = 0;
		private float currentSpan = 0;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			currentSpan = detector.getCurrentSpan();
			float s = currentSpan / lastSpan;
			videoView.zoom(s, s);
			lastSpan = detector.getCurrentSpan();
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Starting lastSpan at the begin span makes the first ratio relative to where the
			// pinch started.
			lastSpan = detector.getCurrentSpan();
			currentSpan = detector.getCurrentSpan();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}
	
	}
	
	/**
	 * The back button returns to FilesActivity and finishes this activity; in landscape any click
	 * here also shows the controls.
	 */
	@Override
	public void onClick(View view) {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			showControls();
		}
		
		switch (view.getId()) {
		case R.id.remote_left:{
			startActivity(new Intent(this,FilesActivity.class)); 
			finish();
			navigator.applyBackTransition(this);
		}
			break;
		default:
			break;
		}
	} 
	
	/**
	 * Portrait cancels the pending hide and shows the navigation, side layouts and bar with a
	 * weight sum of 10. Landscape goes fullscreen, hides the navigation and side layouts, uses a
	 * weight sum of 6 and starts the bar's hide countdown.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			barHandler.removeMessages(1);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.remote_navigationbar).setVisibility(View.VISIBLE);
			findViewById(R.id.play_layout_above).setVisibility(View.VISIBLE);//可见
			findViewById(R.id.play_layout_bottom).setVisibility(View.VISIBLE);
			((LinearLayout)(findViewById(R.id.remote_play_layout))).setWeightSum(10);
			findViewById(R.id.remote_bar_layout).setVisibility(View.VISIBLE);
			
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			findViewById(R.id.remote_navigationbar).setVisibility(View.GONE);
			findViewById(R.id.play_layout_above).setVisibility(View.GONE);
			findViewById(R.id.play_layout_bottom).setVisibility(View.GONE);
			((LinearLayout)(findViewById(R.id.remote_play_layout))).setWeightSum(6);
			showControls();
		}
	}
	
	/**
	 * The back key behaves like the back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this,FilesActivity.class));
			finish();
			navigator.applyBackTransition(this);
		}
		return false;
	}
	
	/**
	 * Muting before quitting clears queued audio. Once the looper quits, DataThread's run returns
	 * from Looper.loop and stops the audio player.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		new StopPlaybackThread().start();
		muteSound();
		playbackHandler.getLooper().quit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The new thread's handler is waited for, so onPause mutes and quits this thread's looper.
		Handler old = playbackHandler;
		// On the first resume, old is null. The loop ends once DataThread.run has assigned a
		// handler after Looper.prepare.
		new DataThread().start();
		while (playbackHandler == old) Thread.yield();
	}
	
	/**
	 * Message 1, sent by showControls after a delay, hides the control bar.
	 */
	class BarHideHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				FilePlayBackActivity.this.findViewById(R.id.remote_bar_layout).setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			} 
		}
	}
	
	/**
	 * Plays audio packets on its own looper, away from the UI thread and the NetApi callback. The
	 * fields only hold the packet being handled.
	 */
	class DataThread extends Thread
	{
		private byte[] data;
		private int dataLength;
		private int dataType;
		
		@Override
		public void run() {
			super.run();
			Looper.prepare();
			playbackHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle b = msg.getData();
					data = b.getByteArray("data");
					dataLength = b.getInt("len");
					dataType = b.getInt("type");
					if(audioPlayer.canPlay(dataType))
						audioPlayer.play(data,dataLength);
				}
			};
			// Blocks until onPause quits this looper; the audio player is stopped afterwards.
			Looper.loop();
			audioPlayer.stop();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so it runs there. Message 0 moves the timeline
	 * only when the whole second differs from lastSecond. Message 1 stops playback.
	 */
	private Handler timeHandler = new Handler(){
		
		@Override 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: 
			{
				calendar.setTimeInMillis(timeSec * 1000L + timeFraction/1000L);
				if((int)(calendar.getTimeInMillis() / 1000) != lastSecond)
				{
					timeline.setCurrentTime(calendar);
					lastSecond = (int) (calendar.getTimeInMillis()/1000);
				}
			}
			break;
			case 1:
			{
				stopPlayback(playbackState.playHandle);
			}
			break;
			default:
				break;
			}
		
		}
	};
}
