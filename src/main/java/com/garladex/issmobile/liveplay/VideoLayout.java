/*
 * Lays out a pageable grid of live video cells and turns touches into paging, selection, layout
 * changes, cell moves and camera movement commands. Each LivePlayer in cells owns one VideoItem
 * child; a cell's index decides its page and rectangle, and its slot is written to channelStore
 * whenever cells are swapped or removed. Network callbacks find cells by play handle: frames go to
 * the matching view, and audio goes to DecodeThread's handler. AudioThread streams captured
 * samples while the selected cell is talking. startPlayback must run first, because it starts both
 * threads, and the threads create decodeHandler and audioHandler.
 */
package com.garladex.issmobile.liveplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;

import com.garladex.issmobile.AudioEngine;
import com.garladex.issmobile.AudioPlayer;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.DisplayUtil;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.VideoItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A ViewGroup whose children are the cells' VideoItem views; it intercepts every touch and
 * positions every child itself with layout().
 */
public class VideoLayout extends ViewGroup
{  
    /**
     * Set when a pinch in one-cell mode enlarges the frame. While it is true, one-finger drags pan
     * the picture instead of paging, and a finished pinch does not change the layout; double tap,
     * setScreen and enterSingleView clear it.
     */
    private boolean zoomed = false;
    /**
     * True from enterSingleView until exitSingleView or release; while it is set, drags become
     * camera direction commands and a double tap only resets the zoom.
     */
    private boolean singleView = false;
    /**
     * Applied to both the translate part and the scale part of buildMoveAnimation.
     */
    private final int animDuration = 200;  //ms
    
    /**
     * List order is grid order: cell k sits on page k / screenMode, and a cell with a stored slot
     * has slot k + 1.
     */
    private ArrayList<LivePlayer> cells = new ArrayList<LivePlayer>();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Cells per page, one of 1, 4, 6, 9 or 16, and the divisor in every page calculation;
     * loadCells reads it from screenConfig and setScreen saves it there.
     */
    private int screenMode = 4;
    /**
     * Index of the page the grid shows or is scrolling to; scrollToPage changes it before the
     * scroll animation ends.
     */
    private int curPage = 0;
    // Kept across instances so the layout can be restored after the channel picker returns
    static int pendingUnusedIndex = -1;
    static int pendingSelectedIndex = -1;

    /**
     * After loadCells there are always maxCells cells; only the first slotCount can hold a
     * stored slot.
     */
    private int maxCells = 36;

    /**
     * Starts as true so the first drag clears animations; layoutAnimated sets it and
     * clearAnimations resets it.
     */
    private boolean animating = true;

    /**
     * In landscape the grid uses the full height with no header band.
     */
    private boolean landscape = false;
    
    //Animation
    private Scroller scroller;
    
    /**
     * Last touch position in content coordinates, meaning the event x plus curPage times the
     * width; the page-scroll and drag deltas are measured from it.
     */
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Pixels of horizontal movement needed before a touch becomes a page scroll; the same value is
     * the tap limit when the finger lifts.
     */
    private int touchSlop = 50;
    /**
     * 0 means idle, 1 means the page is being scrolled by hand and 2 means a cell is being dragged
     * after a long press; ACTION_UP and ACTION_CANCEL set it back to 0.
     */
    private int touchMode = 0;
    /**
     * The action applied when a dragged cell is released: 0 puts it back, 1 removes it and 2 swaps
     * it with replaceCell.
     */
    private int dropAction = 0;

    private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private Context context;
    private NetApi netApi;
    /**
     * Almost every action targets this cell, and most methods read it without a null check, so it
     * must be set before touches or commands arrive.
     */
    private LivePlayer selectedCell;
    /**
     * The cell under the dragged cell's centre during a drag; exchangeCells also points it at the
     * position that received the other side's content.
     */
    private LivePlayer replaceCell;

    private SystemConfig screenConfig;
    private DeviceDatabase channelStore;
    /**
     * Read from screenConfig in loadCells and passed to every LivePlayer that this class builds.
     */
    private int streamType;
    
    /**
     * Created inside DecodeThread.run and AudioThread.run, so both stay null until startPlayback
     * has started those threads and they have reached their loopers.
     */
    private Handler decodeHandler;
    private Handler audioHandler;
    /**
     * Plays decoded audio on DecodeThread; it is stopped whenever listening or talking ends.
     */
    private AudioPlayer decoder = new AudioPlayer();
    private AudioEngine audioEngine = AudioEngine.getInstance();

    private OnVideoLayoutListener listener;
    
    private VelocityTracker velocityTracker;
    
    /**
     * Pages needed to reach the last cell that has a slot; updatePageCount keeps at least one.
     */
    private int pageCount;
    /**
     * Only the first slotCount cells can hold a stored slot; a removed cell's replacement is
     * inserted at index slotCount - 1.
     */
    private int slotCount = 32;

    /**
     * Direction codes passed to layoutPtz and controlPtz; DIR_NONE with speed 0 is sent when the
     * finger lifts.
     */
    private static int DIR_NONE = 0;
    private static int DIR_LEFT = 1;
    private static int DIR_RIGHT = 2;
    private static int DIR_UP = 3;
    private static int DIR_DOWN = 4;
    private static int DIR_LEFT_UP = 5;
    private static int DIR_LEFT_DOWN = 6;
    private static int DIR_RIGHT_UP = 7;
    private static int DIR_RIGHT_DOWN = 8;
    /**
     * The last direction and speed sent; onScroll sends a new command only when one of them
     * changes.
     */
    private int selectedDir = DIR_NONE;
    private int selectedSpeed = 0;

    /**
     * The mode to go back to when leaving one-cell mode, or -1 when there is none.
     */
    private int lastScreen = -1;
    
    private final int statusIdle = 0;
    private final int statusActive = 1;

    /**
     * Receives the layout's events: onTouchStart for every touch, onTouchModeChanged with 0, 1 or
     * 2 as set in onTouchEvent, onPageChanged from page changes, and onCellStatusChanged through
     * uiHandler.
     */
    public interface OnVideoLayoutListener
    {
        void onTouchStart();
        void onTouchModeChanged(int mode);
        void onPageChanged(int pageCount, int curPage);
        void onMoveStart();
        void onCellStatusChanged(int soundStatus, int speakStatus, int fillStatus);
    }

    public void setOnVideoLayoutListener(OnVideoLayoutListener l)
    {
        listener = l;
    }

    /**
     * x and y are in content coordinates. Returns at once when no enabled cell is at the point;
     * otherwise the cell under the point becomes selectedCell and every other cell is deselected.
     */
    void onTouchSelect(float x, float y)
    {
        if (findCellAt(x, y, true) < 0)
            return;
        for (int j = 0; j < cells.size(); j++)
        {
            LivePlayer temp = cells.get(j);
            float curX = temp.videoItem.getX() ;
            float curY = temp.videoItem.getY();
            int curWidth = temp.videoItem.getWidth();
            int curHeight = temp.videoItem.getHeight();
            if (curX < x && curX + curWidth > x && curY < y && curY + curHeight > y)
            {
                // Nothing changes for the cell when it is already selected, so tapping the
                // selected cell does not restart its audio.
                if (selectedCell.videoItem != temp.videoItem)
                {
                    temp.setSelected(true);
                    // Audio moves with the selection: the old cell's talk is stopped, queued audio
                    // is dropped and playback stops, but only if the old cell was listening or
                    // talking.
                    if (selectedCell.listening == 1 || selectedCell.talking == 1)
                    {
                        selectedCell.stopTalkIfTalking();
                        decodeHandler.removeMessages(1);
                        decoder.stop();
                    }
                    selectedCell = temp;
                    try
                    {
                        // Blocks the touch thread for 100 ms between stopping the old cell's audio
                        // and starting the new cell's audio.
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Tests the newly selected cell; if its talking flag is 1, talk restarts and
                    // the empty message starts AudioThread's capture loop again.
                    if (selectedCell.talking == 1)
                    {
                        selectedCell.startTalk();
                        Message msg = audioHandler.obtainMessage();
                        audioHandler.sendMessage(msg);
                    }
                    // Message 1 makes uiHandler report the new cell's listening, talking and fill
                    // state to the listener.
                    Message msg1 = uiHandler.obtainMessage();
                    msg1.what = 1;
                    msg1.obj = selectedCell;
                    uiHandler.sendMessage(msg1);
                }
            }
            else
            {
                temp.setSelected(false);
            }
        }

    }


    /**
     * Gets the shared NetApi instance and registers this layout's data listener with it.
     */
    void initNet()
    {
        netApi = NetApi.getInstance();
        setNetListeners();
    }
    
    public VideoLayout(Context context)
    {
        super(context);
        init(context);
    }

    public VideoLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VideoLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * All three constructors run this, so every instance gets gesture detectors, configuration,
     * the device store and network callbacks.
     */
    void init(Context context)
    {
        this.context = context;
        scroller = new Scroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        screenConfig = new SystemConfig(context);
        
        // Stored slots are read from this store in loadCells and written by updateLiveState when
        // cells are swapped or removed.
        channelStore = DatabaseManager.getInstance().getDeviceDatabase(context);
        
        devices = new ArrayList<DeviceInfo>();
        
        initNet();
    }

    /**
     * Full copy, including slot and the slot rectangle fields, used to take snapshots before
     * a swap.
     */
    void copyCell(LivePlayer dst, LivePlayer src)
    {
        dst.regtype = src.regtype;
        dst.deviceId = src.deviceId;
        dst.address = src.address;
        dst.qrcodeId = src.qrcodeId;
        dst.livePlayHandle = src.livePlayHandle;
        dst.port = src.port;
        dst.streamPort = src.streamPort;
        dst.username = src.username;
        dst.password = src.password;
        dst.channelIndex = src.channelIndex;
        dst.streamType = src.streamType;
        dst.recordPrefix = src.recordPrefix;
        dst.slot = src.slot;
        dst.talkHandle = src.talkHandle;
        // voiceInfo is copied field by field, so dst keeps its own voiceInfo object and only the
        // values match src.
        dst.voiceInfo.bit_width = src.voiceInfo.bit_width;
        dst.voiceInfo.frame_size = src.voiceInfo.frame_size;
        dst.voiceInfo.sample = src.voiceInfo.sample;
        dst.voiceInfo.encode_type = src.voiceInfo.encode_type;
        dst.left = src.left;
        dst.right = src.right;
        dst.top = src.top;
        dst.bottom = src.bottom;
        dst.width = src.width;
        dst.height = src.height;
        dst.zoomRatio = src.zoomRatio;
        dst.startMode = src.startMode;
        // The view reference itself is copied, so a snapshot and its source share one VideoItem;
        // exchangeCells finds each snapshot's position by comparing views.
        dst.videoItem = src.videoItem;
        dst.listening = src.listening;
        dst.talking = src.talking;
        dst.fillState = src.fillState;
    }


    /**
     * Copies the stream and session fields but not slot or the rectangle and size fields, so
     * a cell that receives another's content keeps its place. exchangeCells sets slot from
     * the slot index afterwards. videoItem is copied, so the view moves with its stream.
     */
    void copyCellLite(LivePlayer dst, LivePlayer src)
    {
        dst.regtype = src.regtype;
        dst.deviceId = src.deviceId;
        dst.address = src.address;
        dst.qrcodeId = src.qrcodeId;
        dst.livePlayHandle = src.livePlayHandle;
        dst.port = src.port;
        dst.streamPort = src.streamPort;
        dst.username = src.username;
        dst.password = src.password;
        dst.channelIndex = src.channelIndex;
        dst.streamType = src.streamType;
        dst.recordPrefix = src.recordPrefix;
        dst.talkHandle = src.talkHandle;
        dst.voiceInfo.bit_width = src.voiceInfo.bit_width;
        dst.voiceInfo.frame_size = src.voiceInfo.frame_size;
        dst.voiceInfo.sample = src.voiceInfo.sample;
        dst.voiceInfo.encode_type = src.voiceInfo.encode_type;
        dst.startMode = src.startMode;
        dst.videoItem = src.videoItem;
        dst.listening = src.listening;
        dst.talking = src.talking;
        dst.fillState = src.fillState;
    }
    
    
    /**
     * Called by the last cell's animation listener and at the start of a touch drag, so views draw
     * at their laid-out places again.
     */
    void clearAnimations()
    {
        for(int k = 0;k<cells.size();k++)
        {
            cells.get(k).videoItem.clearAnimation();
        }
        
        animating = false;
    }
    
    
    
    /**
     * Swaps content between the slots whose views are those of cellA and cellB. Callers pass
     * snapshots so the first write does not change what the second one reads. slot becomes
     * the 1-based slot (k+1) and is stored; it becomes 0 when the cell holds no device
     * (deviceId below 0).
     */
    public void exchangeCells(LivePlayer cellA,LivePlayer cellB)
    {
        // Example: when cellA's view is at index 0 and cellB's is at index 3, index 0 takes B's
        // content and view and gets slot 1, and index 3 takes A's and gets slot 4.
        for(int k = 0;k<cells.size();k++)
        {
            // The view is read before copyCellLite replaces it, so the second test below still
            // compares against the view this position had at the start.
            VideoItem temp = cells.get(k).videoItem;
            if(cellA.videoItem == temp)
            {
                copyCellLite(cells.get(k), cellB);
                replaceCell = cells.get(k);
                if(replaceCell.deviceId >= 0)
                {
                    replaceCell.slot = k + 1;
                    // Channels are stored 1-based, the reverse of the minus one in loadCells.
                    channelStore.updateLiveState(replaceCell.deviceId, replaceCell.channelIndex+1, replaceCell.slot);
                    
                }
                else
                {
                    replaceCell.slot = 0;
                }
            }
            if(cellB.videoItem == temp)
            {
                copyCellLite(cells.get(k), cellA);
                // selectedCell ends up at cellB's old position, which now holds cellA's content,
                // so the selection follows the dragged content.
                selectedCell = cells.get(k);
                if (selectedCell.deviceId >= 0)
                {
                    selectedCell.slot = k + 1;
                    channelStore.updateLiveState(selectedCell.deviceId, selectedCell.channelIndex+1,selectedCell.slot);
                } else
                {
                    selectedCell.slot = 0;
                }
            }
        }
    }
    
    /**
     * Does nothing when the scroll is already at the page. The animation takes one millisecond per
     * pixel, so one page on a 1080-pixel-wide view takes 1080 ms.
     */
    void scrollToPage(int page)
    {
        if(getScrollX() != (getWidth()*page))
        {
            int startX = getScrollX();
            int delta = (getWidth()*page) - startX;
            scroller.startScroll(getScrollX(), 0, delta, 0,Math.abs(delta));
            curPage = page;
            refreshSelection();
            invalidate();
            
            if(listener != null)
            {
                listener.onPageChanged(pageCount,curPage);
                // In one-cell mode the page number equals the cell index, so only the shown cell
                // keeps streaming; selectCell stops every cell first. This runs only when a
                // listener is set.
                if(screenMode == 1)
                    selectCell(curPage);
            }
        }
    }
    
    /**
     * Moves the scroll position one frame along the running Scroller animation and asks for
     * another frame until it ends.
     */
    @Override
    public void computeScroll()
    {
        super.computeScroll();
        if(scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    
    /**
     * Measures how far two fingers spread: in one-cell mode it zooms the frame step by step, and
     * in the other modes onScaleEnd turns the whole gesture into a layout change.
     */
    public class ScaleListener implements android.view.ScaleGestureDetector.OnScaleGestureListener
    {
	    private float baseSpan;
	    private float currentSpan;
	
	    /**
	     * Zoom is applied as a ratio against the last applied span. Example: 200 to 240 pixels
	     * zooms by 1.2, and baseSpan becomes 240 for the next step.
	     */
	    public boolean onScale(ScaleGestureDetector detector)
	    {
		    currentSpan = detector.getCurrentSpan();
		    float ratio = currentSpan/baseSpan;
		    if(1 == screenMode)
		    {
			    if(ratio > 1)
			    {
				    // Enlarging needs a frame on screen; before one arrives the pinch only counts
				    // toward onScaleEnd.
				    if(selectedCell.videoItem.hasFrame())
				    {
					    zoomed = true;
					    selectedCell.videoItem.zoom(ratio, ratio);
					    baseSpan = detector.getCurrentSpan();
				    }
			    } 
			    else
			    {
				    if(selectedCell.videoItem.getScale() != 1)
				    {
					    selectedCell.videoItem.zoom(ratio, ratio);
					    baseSpan = detector.getCurrentSpan();
				    }
				    else if(selectedCell.videoItem.getScale() == 1 && zoomed)
				    {
                        // Once the picture is back at scale 1 both spans are set equal, so
                        // onScaleEnd sees a ratio of 1 and this pinch does not change the layout.
                        baseSpan = detector.getCurrentSpan();
				        currentSpan = detector.getCurrentSpan();
					    zoomed = false;
				    }
			    }
		    }
		
		    return false;
	    }

	 
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            baseSpan = detector.getCurrentSpan();
            currentSpan = detector.getCurrentSpan();
            return true;
        }
        /**
         * Outside one-cell mode baseSpan is set only in onScaleBegin, so the ratio covers the
         * whole gesture. Example: 400 to 300 pixels gives 0.75, which is below 0.9 and shows more
         * cells; 300 to 400 gives about 1.33 and shows fewer; ratios from 0.9 to 1.1 do nothing.
         */
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        	float ratio = currentSpan/baseSpan;
            if(!zoomed)
            {
                if(ratio < 0.9)
                {
                    onPinch(0);
                }
                else if(ratio > 1.1)
                {
                    onPinch(1);
                }
            }
        }
    }


    /**
     * type 0 goes toward more cells and type 1 toward fewer, along 1, 4, 6, 9, 16; the ends do not
     * wrap. Leaving single mode calls startCellsExcept, which starts live play on every other cell.
     * Going from four cells to one resets every other session.
     */
    void onPinch(int type)
    {
        // The selected cell is left out because it is already playing; the others start before
        // setScreen lays them out again.
        if(screenMode == 1 && type == 0)
        {
            int i = findSelectedIndex();
            startCellsExcept(i);
        }
        if(screenMode == 4 && type == 1)
        {
            int i = findSelectedIndex();
            stopOthers(i);
        }
        // Each step moves one size in the sequence; a pinch at an end of the sequence falls
        // through without a change.
        switch(screenMode)
        {
            case 1:
                if(type == 0)
                    setScreen(4);
                break;
            case 4:
                if(type == 0)
                    setScreen(6);
                else if(type == 1)
                    setScreen(1);
                break;
            case 6:
                if(type == 0)
                    setScreen(9);
                else if (type == 1)
                    setScreen(4);
                break;
            case 9:
                if(type == 0)
                    setScreen(16);
                else if(type == 1)
                    setScreen(6);
                break;
            case 16:
                if(type == 1)
                    setScreen(9);
                break;
        }
    }
    
    
    /**
     * Handles single-pointer gestures for onTouchEvent: double tap, long press to start a drag,
     * and scroll for camera movement or panning.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

	    /**
	     * Raw screen coordinates for per-event panning; they are separate from the outer lastX and
	     * lastY, which use content coordinates.
	     */
	    private float lastX;
	    private float lastY;
	
	    @Override
	    public boolean onDoubleTap(MotionEvent e)
	    {
	        return super.onDoubleTap(e);
	    }
	
	    /**
	     * The detector delivers the down, move and up events of the second tap here, and the
	     * layout change waits for the up event.
	     */
	    @Override
	    public boolean onDoubleTapEvent(MotionEvent e)
	    {
	        if(singleView)
	        {
	            zoomed = false;
	            selectedCell.videoItem.resetZoom();
	            return true;
	        }

	        // Converts the view x to content x; findCellAt is called with ignoreDisable false, so
	        // disabled cells also accept the double tap.
	        float x = e.getX() + curPage * getWidth();
	        float y = e.getY();
	        if (findCellAt(x, y, false) < 0)
	            return true;
	        // The toggle runs once, at the end of the second tap.
	        if (e.getAction() == MotionEvent.ACTION_UP)
	        {
	            if (zoomed)
	            {
	                zoomed = false;
	                selectedCell.videoItem.resetZoom();
	                return true;
	            }
	            // Switches to one cell by writing screenMode directly instead of calling
	            // setScreen, so add icons, fill and the saved screen setting are not changed here.
	            // Example: with the selected index 5, page 5 is shown.
	            if (screenMode != 1)
	            {
                    lastScreen  = screenMode;
                    screenMode = 1;
		            int index = findSelectedIndex();
		            if (index < 0)
		            {
			            index = 0;
		            }
		            curPage = index / screenMode;
		            relayout(true);
		            // Every other cell is reset after the relayout, leaving only the shown cell
		            // streaming.
		            stopOthers(findSelectedIndex());
		            return true;
	            }
	            // Example: returning to four cells with the selected index 5 shows page 1; every
	            // other cell is then started again.
	            if (lastScreen != -1)
	            {
                    screenMode = lastScreen;
                    lastScreen = -1;
                    int index = findSelectedIndex();
		            if (index < 0)
		            {
			            index = 0;
		            }
		            curPage = index / screenMode;
		            relayout(true);
		            startCellsExcept(findSelectedIndex());
		            return true;
	            }
	        }

	        return super.onDoubleTapEvent(e);
	    }
	
	    @Override
	    public boolean onDown(MotionEvent e)
	    {
            lastX = e.getRawX();
            lastY = e.getRawY();
	        return super.onDown(e);
	    }
	
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY)
	    {
	        return super.onFling(e1, e2, velocityX, velocityY);
	    }
	
	    /**
	     * A long press on an enabled cell, outside single view, zoom and pinching, starts a drag:
	     * selectedCell shrinks to 90 percent, is drawn above the others, and touchMode becomes 2.
	     */
	    @Override
	    public void onLongPress(MotionEvent e)
	    {
	        super.onLongPress(e);
            if (!singleView && !zoomed && !pinching)
            {
                float x = e.getX() + curPage * getWidth();
                int cellIndex = findCellAt(x, e.getY(), true);
                if (cellIndex >= 0)
                {
                    selectedCell.zoomRatio = 0.9f;
                    selectedCell.videoItem.setScaleX(selectedCell.zoomRatio);
                    selectedCell.videoItem.setScaleY(selectedCell.zoomRatio);
                    touchMode = 2;
                    selectedCell.videoItem.bringToFront();
                    if (listener != null)
                    {
                        listener.onTouchModeChanged(1);
                    }
                }
            }
	    }
	
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY)
	    {
            // Content x of the current point; a scroll that is not over an enabled cell is passed
            // on unchanged.
            int cellIndex = findCellAt(e2.getX()+curPage * getWidth(), e2.getY(), true);
	        if(cellIndex <0)
	            return super.onScroll(e1, e2, distanceX, distanceY);
	
	        int endX = (int)e2.getRawX();
	        int endY = (int)e2.getRawY();
            int startX = (int)e1.getRawX();
            int startY = (int)e1.getRawY();
	        // Total movement since the gesture began, in raw pixels; it drives the camera
	        // direction.
	        int dX =endX - startX;
	        int dY =endY - startY;
	
	        // Movement since the previous event; it drives panning of a zoomed picture.
	        float dX1 = e2.getRawX() - lastX;
	        float dY1 = e2.getRawY() - lastY;
	
	        lastX = e2.getRawX();
	        lastY = e2.getRawY();
	
	        // In single view, a drag becomes a camera command once it moves 80 pixels or more
	        // along either axis.
	        if(singleView)
	        {
	            int disX = Math.abs(dX);
	            int disY = Math.abs(dY);
		
	            if(disX < 80 && disY < 80)
	                return false;
		
		        double distance = Math.sqrt(disX * disX + disY * disY);
                int dir = DIR_NONE;
		        double theta;
		
		        // The angle uses absolute values, so it lies from 0 to 90 degrees; below 22.5
		        // means horizontal, above 67.5 means vertical, and between them means diagonal.
		        if(disX == 0 && disY != 0)
		            theta = 90;
		        else if(disY == 0 &&disX != 0)
		            theta = 0;
		        else if(disY == 0 && disX == 0)
		            theta = 0;
		        else
		            theta = Math.atan2(disY, disX) * 180 / Math.PI;

		        // The signs pick the side, and screen y grows downward, so a positive dY means
		        // down. Example: dX 100 and dY -30 give about 16.7 degrees and DIR_RIGHT; dX -100
		        // and dY -100 give 45 degrees and DIR_LEFT_UP.
		        if(theta < 22.5)
		        {
                    if(dX > 0)
                        dir = DIR_RIGHT;
                    if(dX < 0)
                        dir = DIR_LEFT;
		            
		        } 
		        else if(theta > 67.5)
		        {
                    if(dY > 0)
                        dir = DIR_DOWN; 
                    if(dY < 0)
                        dir = DIR_UP;
		        } 
		        else 
		        {
		            if(dX > 0 ) 
		            {
                        if(dY > 0)
                            dir = DIR_RIGHT_DOWN;
                        else if(dY < 0)
                            dir = DIR_RIGHT_UP;
		            }
		            if(dX < 0 ) 
		            {
                        if(dY > 0)
                            dir = DIR_LEFT_DOWN;
                        else if(dY < 0)
                            dir = DIR_LEFT_UP;
		            }
		        }
		
	            int w = 0;
		        int h = 0;
		
		        // Before the first frame (or when the stream failed) there is no picture to measure,
		        // and the drag sends nothing.
		        w = selectedCell.videoItem.getBmpWidth();
		        // The height counts as 0 without an image, so the check below also covers that
		        // case.
		        h = selectedCell.videoItem.hasImage() ? selectedCell.videoItem.getBmpHeight() : 0;
		        if(0 == w || 0 == h)
		            return false;
		
		        // Speed scales with drag length against the frame's shorter side. Example: with a
		        // short side of 720, distances below 240 give 3, below 360 give 5 and larger ones
		        // give 7.
		        int shortSide = 0;
                if(w < h) 
		        {
		            shortSide = w;
		        } 
		        else 
		        {
		            shortSide = h;
		        }
		
		        int step;
		        if(distance < shortSide / 3)
		        {
		            step = 3;
		        } 
		        else if(distance < shortSide / 2)
		        {
		            step = 5;
		        } 
		        else 
		        {
		            step = 7;
		        }
		
		        // Only a change is sent, so a steady drag produces one command instead of one per
		        // event.
		        if(step != selectedSpeed || dir != selectedDir)
		        {
		            if(listener != null)
		            {
		                listener.onMoveStart();
		            }
		            selectedCell.videoItem.layoutPtz(dir, step);
		            controlPtz(dir, step);
                    selectedDir = dir;
                    selectedSpeed = step;
		        } 
	        } 
	        else if(zoomed && !pinching)
	        {
	
	            // Panning uses the per-event delta so the picture follows the finger.
	            selectedCell.videoItem.pan(dX1, dY1);
	        }
	        return super.onScroll(e1, e2, distanceX, distanceY);
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e)
	    {
	        return super.onSingleTapUp(e);
	    }
    }
    

    
    /**
     * Returns the index of the last cell whose view contains the point, or -1. ignoreDisable skips
     * cells with startMode 1; the tests are strict, so a point exactly on an edge matches nothing.
     */
    int findCellAt(float x,float y,boolean ignoreDisable)
    {
        int cellIndex = -1;
        for(int k =0;k<cells.size();k++)
        {
            LivePlayer temp = cells.get(k);
            float curX = temp.videoItem.getX();
            float curY = temp.videoItem.getY();
            int curWidth = temp.videoItem.getWidth();
            int curHeight = temp.videoItem.getHeight();
            if( (!(temp.startMode == 1 && ignoreDisable)) && (curX < x && curX+curWidth > x && curY < y && y < curY + curHeight))
            {
                cellIndex = k;
            }
        }
        return cellIndex;
    }
    
 
    
    /**
     * Always intercepts, so the child views never receive touches and every gesture starts with
     * onTouchStart.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if(listener!=null)
        {
            listener.onTouchStart();
        }
        return true;
    }

    /**
     * Set when a second finger appears in grid mode; only an ACTION_UP that reaches the last
     * branch of onTouchEvent clears it.
     */
    boolean pinching = false;
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean scrolled = true;
        // The || short-circuits, so multi-finger events never reach gestureDetector; single-finger
        // events are handled below only when the detector does not consume them.
        if(event.getPointerCount() != 1 || !gestureDetector.onTouchEvent(event))
        {
                if(singleView)
                {
                    // Lifting the finger in single view always stops the camera.
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        selectedCell.videoItem.layoutPtz(DIR_NONE, 0);
                        controlPtz(DIR_NONE, 0);
                        // The camera has stopped, so the next drag sends its command even in the
                        // same direction and speed.
                        selectedDir = DIR_NONE;
                        selectedSpeed = 0;
                    }
                } 
                else if((event.getPointerCount() >= 2) && touchMode == 0) 
                {
                    pinching = true;
                    scrolled = scaleDetector.onTouchEvent(event);
                }
                else if(!pinching && !zoomed)
                {
                    
                    // Drags start from the laid-out positions, so layout animations still attached
                    // are removed first.
                    if(animating)
                    {
                        clearAnimations();
                    }
                    if(velocityTracker == null)
                    {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    
                    velocityTracker.addMovement(event);
                    
                    int action = event.getAction();
                    float curX = event.getX()+curPage*getWidth();
                    float curY = event.getY();
                    int deltaX,deltaY;
                    switch(action)
                    {
                    case MotionEvent.ACTION_DOWN:
  
                        // A touch stops a running page animation where it is, so the finger picks
                        // the page up mid-scroll.
                        if(!scroller.isFinished())
                        {
                            scroller.forceFinished(true);
                        }
                        lastX = curX;
                        lastY = curY;
                        onTouchSelect(curX, curY);
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        
                        // Page scrolling starts only after more than touchSlop (50) pixels of
                        // horizontal movement and only when there is more than one page; after
                        // that touchMode stays set until the finger lifts.
                        deltaX = (int)Math.abs(lastX - curX);
                        if(deltaX > touchSlop && pageCount > 1)
                        {
                            if(touchMode == 0)
                            {
                                touchMode = 1;
                            }
                        }
                        
                        if(touchMode == 1)
                        {
                            deltaX = (int)(lastX-curX);
                            lastX = curX;
                            lastY = curY;
                            // Clamps scrolling to the pages that exist. Example: with 3 pages 1080
                            // wide, the scroll stays between 0 and 2160.
                            if(getScrollX() + deltaX <0)
                            {
                                scrollTo(0, 0);
                            }
                            else if((getScrollX() + deltaX) > (pageCount-1)*getWidth())
                            {
                                scrollTo((pageCount-1)*getWidth() , 0);
                            }
                            else
                            {
                                scrollBy(deltaX, 0);
                            }
                        }
                        
                        if(touchMode == 2)
                        {
                            // The dragged view moves by calling layout() with shifted edges, so
                            // its own position changes and its stored rectangle does not; the drop
                            // test uses its centre.
                            deltaX = (int)(lastX - curX);
                            deltaY = (int)(lastY - curY);
                            lastX = curX;
                            lastY = curY;
                            
                            VideoItem selected = selectedCell.videoItem;
                            float ratio = selectedCell.zoomRatio;

                            if(selected.getSel())
                            {
                                int l = selected.getLeft() - deltaX;
                                int r = selected.getRight() - deltaX;
                                int t = selected.getTop() - deltaY;
                                int b = selected.getBottom() - deltaY;
                                int w = selected.getWidth();
                                int h = selected.getHeight();

                                selected.layout(l, t, r, b);
                                float x =selected.getX()+w/2;
                                float y = selected.getY()+h/2;
                                
                                // The drop zone is a band 20 dp tall at the top.
                                if(y <= DisplayUtil.dpToPx(context, 20.0F))
                                {
                                    if(listener != null)
                                    {
                                        listener.onTouchModeChanged(2);
                                    }
                                    // Dropped on the top bar: remove the cell
                                    dropAction = 1;
                                    if(replaceCell != null && replaceCell.videoItem != null)
                                    {
                                        replaceCell.videoItem.setReplace(false);
                                    }
                                }
                                else
                                {
                                    if(listener != null)
                                    {
                                        listener.onTouchModeChanged(1);
                                    }
                                    dropAction = 0;
                                    // The dragged view and disabled cells never become drop
                                    // targets. When no cell is under the centre, dropAction stays
                                    // 0 and the view goes back on release.
                                    for(int k = 0;k<cells.size();k++)
                                    {
                                        LivePlayer temp = cells.get(k);
                                        VideoItem item = cells.get(k).videoItem;
                                        if(item != selected && temp.startMode != 1)
                                        {
                                            if((item.getLeft() < x) && (item.getRight() > x) && (item.getTop() < y) && (item.getBottom() > y))
                                            {
                                                replaceCell = temp;
                                                item.setReplace(true);
                                                // Dropped on another cell: swap the two
                                                dropAction = 2;
                                            }
                                            else
                                            {
                                                item.setReplace(false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        // Velocity in pixels per second; below, the sign tells which way the page
                        // was thrown.
                        velocityTracker.computeCurrentVelocity(1000);
                        int velX = (int)velocityTracker.getXVelocity();
                        deltaX = (int)Math.abs(lastX - curX);
                        deltaY = (int)Math.abs(lastY - curY);

                        // A tap counts only if it moved less than touchSlop since the last
                        // recorded position, and only on a cell that is neither ready nor loading.
                        if(deltaX < touchSlop && deltaY < touchSlop &&
                                !selectedCell.isReady() && !selectedCell.videoItem.isLoading())
                        {
                            // Tapping the add mark opens the channel picker. The indices are saved
                            // in the static fields, playback and its threads are shut down, and
                            // every cell is cleared. The larger index is passed: for example,
                            // selected 2 and first unused 5 pass 5.
                            if(selectedCell.videoItem.isAddVisible() && touchMode != 2 && touchMode != 1)
                            {
                                pendingSelectedIndex = getSelectedItemIndex();
                                pendingUnusedIndex = getFirstUnusedCell();
                                release();
                                clearCells();
                                Intent intent = new Intent(context,ChannelActivity.class);
                                intent.putExtra(ChannelActivity.TAG, "ADD_ONE_DEVICE");
                                intent.putExtra(ChannelActivity.TAG +"index",pendingSelectedIndex>pendingUnusedIndex?pendingSelectedIndex:pendingUnusedIndex);
                                context.startActivity(intent);
                            }
                        }
                        
                        
                        if(touchMode == 2)
                        {
                            if(dropAction == 2)
                            {
                                // Snapshots are needed because exchangeCells overwrites the live
                                // cells while it still reads the other side.
                                LivePlayer cellA = new LivePlayer(getContext(), 0, streamType);
                                LivePlayer cellB = new LivePlayer(getContext(), 0, streamType);

                                copyCell(cellA, selectedCell);
                                copyCell(cellB, replaceCell);

                                exchangeCells(cellA, cellB);
                                // After the swap selectedCell is the cell at the drop position;
                                // its view is the dragged one, so the 90 percent shrink is undone
                                // on it.
                                selectedCell.videoItem.setScaleX(1);
                                selectedCell.videoItem.setScaleY(1);
                                replaceCell.videoItem.setReplace(false);

                                relayout(true);
                            } 
                            else if(dropAction == 1)
                            {
                                // The removed cell's stored slot is cleared and its session reset;
                                // every later cell with a slot moves down by one, which matches
                                // its index after the remove. Example: removing index 2 turns slot
                                // 4 at index 3 into slot 3 at index 2.
                                int deleteIndex = 0;
                                boolean deleteAdd = false;
                                for(int k = 0;k<cells.size();k++)
                                {
                                    LivePlayer temp = cells.get(k);
                                    if(temp.videoItem == selectedCell.videoItem)
                                    {
                                        channelStore.updateLiveState(selectedCell.deviceId, selectedCell.channelIndex+1, 0);
                                        selectedCell.resetSession();
                                        deleteIndex = k;
                                        deleteAdd = true;
                                    }
                                    else
                                    {
                                        if(deleteAdd)
                                        {
                                            if(temp.slot > 0)
                                            {
                                                temp.slot--;
                                                channelStore.updateLiveState(temp.deviceId, temp.channelIndex+1, temp.slot);
                                            }
                                        }
                                    }
                                }
                                cells.remove(deleteIndex);
                                
                                removeView(selectedCell.videoItem);
                                
                                // The list keeps its length: a new empty cell, built with the same
                                // arguments as the first slotCount cells in loadCells, goes in
                                // at slotCount-1 (index 31). Cells from slotCount on keep
                                // their places.
                                LivePlayer player = new LivePlayer(getContext(), 0, streamType);
                                
                                addView(player.videoItem);
                                
                                cells.add(slotCount-1, player);
                                
                                relayout(true);
                                
                                player.videoItem.clearAnimation();
                            }
                            else
                            {
                                selectedCell.videoItem.setScaleX(1);
                                selectedCell.videoItem.setScaleY(1);
                                // With no drop target, the view goes back to the rectangle
                                // computed at the last layout.
                                selectedCell.videoItem.layout(
                                        selectedCell.left,
                                        selectedCell.top,
                                        selectedCell.right,
                                        selectedCell.bottom);
                            }
                            dropAction = 0;
                        }
                        else if(touchMode == 1)
                        {
                            // A positive velocity means the finger moved right, so more than 600
                            // px/s goes to the previous page and less than -600 px/s goes to the
                            // next one; slower releases snap to the nearest page.
                            if(velX > 600 && curPage > 0)
                            {
                                scrollToPage(curPage -1);
                            } 
                            else if(velX < -600 && curPage < pageCount - 1)
                            {
                                scrollToPage(curPage+1);
                            } 
                            else 
                            {
                                snapToPage();
                            } 
                            // The tracker is recycled after a page scroll; the next drag obtains a
                            // new one because the field is then null.
                            if(velocityTracker != null) 
                            {
                                velocityTracker.recycle();
                                velocityTracker = null;
                            }
                        }
                        if(listener != null)
                        {
                            listener.onTouchModeChanged(0);
                        }
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        touchMode = 0;
                        break;
                    }
                }
                else
                {
                    if(event.getAction() ==  MotionEvent.ACTION_UP)
                        pinching = false;
                }
        }
        return scrolled;
    }


    /**
     * Both dimensions must be given exactly; any other measure mode throws.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)  
        {  
            throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");  
        }  
          
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)  
        {  
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");  
        }          
        
        setMeasuredDimension(width, height);
    }
    /**
     * Lays the cells out without animation, and only when the bounds changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if(changed)
        {
            relayout(false);
        }
    }
    /**
     * Returns the first selected index, or -1 when no cell is selected.
     */
    int findSelectedIndex()
    {
        for(int k =0;k<cells.size();k++)
        {
            LivePlayer temp = cells.get(k);
            if(temp.isSelected())
            {
                return k;
            }
        }
        return -1;
    }
    /**
     * Cells without a stored slot show the add mark, and assigned cells hide it.
     */
    public void updateAddMarks()
    {
        for(int k=0;k<cells.size();k++)
        {
            LivePlayer temp = cells.get(k);
            if(temp.slot > 0)
            {
                temp.videoItem.setAddMark(false);
            }
            else
            {
                temp.videoItem.setAddMark(true);
            }
        }
    }
    
    /**
     * Returns 0 both when every cell has a slot and when the list is empty, so that result cannot
     * be told apart from index 0 being free.
     */
    public int getFirstUnusedCell()
    {
        for(int k =0;k<cells.size();k++)
        {
            LivePlayer temp = cells.get(k);
            if(temp.slot > 0)
            {
                
            }
            else
            {
                return k;
            }
        }
        return 0;
    }
    /**
     * Like refreshSelection, this sets live flag 1 on cells of the current page and 0 on all
     * others. It returns the selected index on that page, or 0.
     */
    public int getSelectedItemIndex()
    {
        int select = 0;
        for(int k =0;k<cells.size();k++)
        {
           LivePlayer temp = cells.get(k);
           if(k/screenMode != curPage)
           {
               temp.setLiveFlag(0);
           }
           else
           {
                temp.setLiveFlag(1);
                if(temp.isSelected())
                    select = k;
           }
        }
        return select;
    }

    public LivePlayer getSelectedCell()
    {
        return selectedCell;
    }
    
    /**
     * The fill change is reported to the listener through uiHandler message 1.
     */
    public void toggleFill()
    {
        selectedCell.toggleFillItem();
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.obj = selectedCell;
        uiHandler.sendMessage(msg);
    }
    
    /**
     * Flags cells on the current page as live. If none of them is selected, every cell is
     * deselected and the first cell of the page is selected; for example, four per page on page 2
     * selects index 8.
     */
    void refreshSelection()
    {
        boolean hasSelected = false;
        for(int k =0;k<cells.size();k++)
        {
            LivePlayer temp = cells.get(k);
            if(k/screenMode != curPage)
            {
                temp.setLiveFlag(0);
            }
            else
            {
                temp.setLiveFlag(1);
                if(temp.isSelected())
                    hasSelected = true;
            }
        }
        if(!hasSelected)
        {
            for(int k =0;k<cells.size();k++)
            {
                LivePlayer temp = cells.get(k);
                temp.setSelected(false);
                if(k/screenMode == curPage && k%screenMode == 0)
                {
                    temp.setSelected(true);
                    selectedCell =temp;
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = selectedCell;
                    uiHandler.sendMessage(msg);
                }
            }
        }
        
    }
    public void startAllCells()
    {
        startCellsExcept(-1);
    }
    
    public void startAll()
    {
        startAllCells();
    }
    
    /**
     * Resets every session, then starts only the cell at index; a successful start shows that
     * cell's progress.
     */
    public void selectCell(int index)
    {
        stopAllCells();
        for(int k =0;k<cells.size();k++)
        {
            if(k == index)
            {
                LivePlayer temp = cells.get(k);
                if(temp.startLivePlay()>=0)
                {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 3;
                    msg.obj = temp;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }
    /**
     * Pages are counted up to the last cell with a slot. Example: four per page with the last slot
     * at index 9 gives count 10 and 3 pages; cells from index 12 on are hidden, and curPage is
     * pulled back if it is past the end.
     */
    void updatePageCount()
    {
        int count = 0;
        for(int i=0;i<cells.size();i++)
        {
            LivePlayer cell = cells.get(i);
            if(cell.slot > 0)
            {
                count = i+1;
            }
        }
        if(count == 0)
            pageCount = 1;
        else
        {
            if(count%screenMode == 0)
                pageCount = count/screenMode;
            else
                pageCount = count/screenMode+1;
        }
        if(pageCount < curPage+1)
            curPage = pageCount - 1;
        for(int i =0;i<cells.size();i++)
        {
            if(i>=pageCount*screenMode)
            {
                cells.get(i).videoItem.setVisibility(View.GONE);
            }
            else
            {
                cells.get(i).videoItem.setVisibility(View.VISIBLE);
            }
        }
        if(listener != null)
        {
            listener.onPageChanged(pageCount,curPage);
        }
    }
    /**
     * Computes the same rectangles as layoutGrid, lays each view out there at once, and attaches
     * an animation that starts from the view's old place and size.
     */
    void layoutAnimated()
    {
        animating = true;

        updatePageCount();
        
        int w = getWidth();
        int h = getHeight();

        int headerHeight = 0;

        int contentHeight = 0;
        
        if(!landscape)
        {
            // In portrait the header takes a ninth of the height and the grid takes seven ninths.
            headerHeight = h / 9;
            contentHeight = h * 7 / 9;
        }
        else
        {
            headerHeight = 0;
            contentHeight = h;
        }
        

        switch(screenMode)
        {
        case 1:
        case 4:
        case 9:
        case 16:

            // Modes 1, 4, 9 and 16 are square grids, so each row and column holds the square root
            // of the mode.
            int each = (int)Math.sqrt(screenMode);
            int startX = 0;
            int startY = headerHeight;
            float dX;
            float dY;
            float sX;
            AnimationSet ani;
            
            for(int k =0;k<cells.size();k++)
            {
                LivePlayer temp = cells.get(k);
                temp.width = w / each;
                temp.height = contentHeight / each;
                
                if(k % screenMode == 0)
                {
                    startX= 0 +(k/screenMode)*getWidth();
                    startY = headerHeight;
                }
                
                // The cell's left, top, right and bottom are in content coordinates. Example in
                // portrait 1080x1800 with four cells per
                // page: the header is 200 and the content 1400, so each cell is 540x700, and index
                // 4 (first on page 1) starts at x 1080, y 200.
                temp.left = startX;
                temp.top = startY;
                temp.right = temp.width + startX;
                temp.bottom = temp.height + startY;

                startX += temp.width;
                // Starts a new row when the space left on this page is narrower than a cell.
                // Example: nine per page at 1080 wide gives cells 360 wide, and after the third
                // cell nothing is left, so the row wraps.
                if(w - (startX - (k/screenMode)*getWidth()) < temp.width)
                {
                    startX = 0+(k/screenMode)*getWidth();
                    startY += temp.height;
                }
                // Old width over new width, plus the old offset adjusted for the page shown.
                // Example: going from 4 to 1 cells on a 1080 view gives 540 / 1080 = 0.5.
                sX = (float)temp.videoItem.getWidth()/temp.width;
                dX = temp.videoItem.getLeft() - temp.left;
                dY = temp.videoItem.getTop() - temp.top;
                dX = dX + curPage*getWidth() - getScrollX();

                temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
                ani = buildMoveAnimation(dX, dY, sX);
               
                temp.videoItem.setAnimation(ani);
                // Only the last cell's animation gets the end listener; every animation lasts the
                // same time, so its end clears them all.
                if(k == cells.size() - 1)
                {
                    ani.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            clearAnimations();
                        }
                    });
                }
            }
            
            break;
            
        // Six-cell page: cell 0 takes two thirds in each direction, cells 1 and 2 stack in the
        // right column, and cells 3 to 5 fill the bottom row. Example at 1080x1800 in portrait:
        // cell 0 is 720x932 at (0,200), cell 1 is at (720,200), cell 2 is at (720,666), and cells
        // 3 to 5 are at x 0, 360 and 720 with y 1132.
        case 6:
            startX = 0;
            startY = headerHeight;
            AnimationSet ani1 ;
            float dX1;
            float dY1;
            float sX1;
            for(int k = 0;k<cells.size();k++)
            {
                LivePlayer temp = cells.get(k);
                if(k%6==0)
                {
                    temp.width = w/3*2;
                    temp.height = contentHeight/3*2;
                    startX = 0 +(k/screenMode)*getWidth();
                    startY = headerHeight;
                    temp.left = startX;
                    temp.top = startY;
                    
                    temp.right = temp.width + startX;
                    temp.bottom = temp.height + startY ;
                    startX += temp.width;
                    
                    sX1 = (float)temp.videoItem.getWidth()/temp.width;
                    dX1 = temp.videoItem.getLeft() - temp.left;
                    dY1 = temp.videoItem.getTop() - temp.top;
                    dX1 = dX1 + curPage*getWidth() - getScrollX();

                    temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                    temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
                }
                else
                {
                    temp.width = w/3;
                    temp.height = contentHeight/3;
                    
                    temp.left = startX;
                    temp.top = startY;
                    
                    temp.right = temp.width +  startX ;
                    temp.bottom = temp.height+startY;
                    
                    if(k % screenMode  == 1)
                    {
                        startY += temp.height;
                    }
                    else if(k%screenMode == 2)
                    {
                        startX = 0 +(k/screenMode)*getWidth();
                        startY += temp.height;
                    }
                    else
                        startX+=temp.width;
                    
                    sX1 = (float)temp.videoItem.getWidth()/temp.width;
                    dX1 = temp.videoItem.getLeft() - temp.left;
                    dY1 = temp.videoItem.getTop() - temp.top;
                    dX1 = dX1 + curPage*getWidth() - getScrollX();

                    temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                    temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
                }
                ani1 = buildMoveAnimation(dX1, dY1, sX1);
                temp.videoItem.setAnimation(ani1);
                if(k == cells.size() - 1)
                {
                    ani1.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            clearAnimations();
                        }
                    });
                }
            }
            break;
        }
        if(!scroller.isFinished())
            scroller.forceFinished(false);
        // The mode is unchanged here, so setScreen only resets zoom and does not lay out again.
        setScreen(screenMode);
        // Makes the scroller's end position the current page.
        scroller.setFinalX(curPage*w);
        
        
    }

    /**
     * Places every cell immediately with the same geometry as layoutAnimated, but without
     * animations.
     */
    void layoutGrid()
    {
        int w = getWidth();
        int h = getHeight();

        int headerHeight = 0;

        int contentHeight = 0;

        updatePageCount();
        
        if(!landscape)
        {
            headerHeight = h / 9;
            contentHeight = h * 7 / 9;
        }
        else
        {
            headerHeight = 0;
            contentHeight = h;
        }

        switch(screenMode)
        {
        case 1:
        case 4:
        case 9:
        case 16:
 
            int each = (int)Math.sqrt(screenMode);
            int startX = 0;
            int startY = headerHeight;

            for(int k =0;k<cells.size();k++)
            {
                LivePlayer temp = cells.get(k);
                temp.width = w / each;
                temp.height = contentHeight / each;
             	
                if(k % screenMode == 0)
                {
                    startX= 0 +(k/screenMode)*getWidth();
                    startY = headerHeight;
                }
                
                temp.left = startX;
                temp.top = startY;
                temp.right = temp.width + startX;
                temp.bottom = temp.height + startY;

                startX += temp.width;
                if(w - (startX - (k/screenMode)*getWidth()) < temp.width)
                {
                    startX = 0+(k/screenMode)*getWidth();
                    startY += temp.height;
                }
                temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
            }
            
            break;
            
        case 6:
            startX = 0;
            startY = headerHeight;
            for(int k = 0;k<cells.size();k++)
            {
                LivePlayer temp = cells.get(k);
                if(k%6==0)
                {
                    temp.width = w/3*2;
                    temp.height = contentHeight/3*2;
                    startX = 0 +(k/screenMode)*getWidth();
                    startY = headerHeight;
                    
                    temp.left = startX;
                    temp.top = startY;
                    
                    temp.right = temp.width + startX;
                    temp.bottom = temp.height + startY;
                    
                    startX += temp.width;
                    
                    temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                    temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
                }
                else
                {
                    temp.width = w/3;
                    temp.height = contentHeight/3;
                    
                    temp.left = startX;
                    temp.top = startY;
                    
                    temp.right = temp.width+  startX;
                    temp.bottom = temp.height+startY;

                    if(k % screenMode  == 1)
                        startY += temp.height;
                    else if(k%screenMode == 2)
                    {
                        startX = 0 +(k/screenMode)*getWidth();
                        startY += temp.height;
                    }
                    else
                        startX+=temp.width;
                    temp.videoItem.measure(MeasureSpec.makeMeasureSpec(temp.width,MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(temp.height, MeasureSpec.EXACTLY));
                    temp.videoItem.layout(temp.left,temp.top,temp.right,temp.bottom);
                }
            }
            break;
        }
        setScreen(screenMode);
        scroller.setFinalX(curPage*w);
    }

    /**
     * Rounds to the nearest page. Example: 1080 wide and scrolled to 600 gives (600 + 540) / 1080
     * = 1.
     */
    void snapToPage()
    {
        int w = getWidth();
        int startX = getScrollX();
        int index = (startX+w/2)/w;
        scrollToPage(index);
    }

    /**
     * The selection and live flags are refreshed after every layout because the page may have
     * changed.
     */
    void relayout(boolean animate)
    {
        if(animate)
        {
            layoutAnimated();
        }
        else
        {
            layoutGrid();
        }
        refreshSelection();
        invalidate();
    }
    public int getScreen()
    {
        return this.screenMode;
    }
    
    /**
     * Resets every cell's session, drops queued audio and quits the loopers of both threads;
     * startPlayback starts new threads later.
     */
    public void release()
    {
        singleView = false;

        //send stop streaming
        stopAllCells();

        decodeHandler.removeMessages(1);
        audioHandler.removeMessages(1);
        decodeHandler.getLooper().quit();
        audioHandler.getLooper().quit();
    }
    
    /**
     * When the mode is unchanged, only the zoom reset happens. Otherwise the page is recomputed
     * from the selected index and the mode is saved; for example, index 10 in mode 4 shows page 2.
     */
    public void setScreen(int mode)
    {
        if(zoomed)
        {
            zoomed = false;
            selectedCell.videoItem.resetZoom();
        }
        
        if(screenMode != mode)
        {
            screenMode = mode;
            for(LivePlayer c : cells)
            {
                c.videoItem.scaleAddIcon(mode);
                c.toggleFill();
            }
            int index = findSelectedIndex();
            if( index < 0)
            {
                index = 0;
            }
            curPage = index/screenMode;
            relayout(true);
            screenConfig.saveLiveScreenInfo(screenMode, 0);
        }
    }

    /**
     * Always lays out again with animation, which drops or restores the header band.
     */
    public void setLandscape(boolean isLandscape)
    {
        landscape = isLandscape;
        layoutAnimated();
    }

    /**
     * Acts only when the value differs and the cell is ready: playback stops, streamType changes,
     * and playback starts again.
     */
    public void setStreamType(int type)
    {
        if(selectedCell.streamType != type && selectedCell.isReady())
        {
            if(type == 0)
            {
                selectedCell.stopStreams();
                selectedCell.streamType = type;
                selectedCell.startLivePlay();
            }
            else
            {
                selectedCell.stopStreams();
                selectedCell.streamType = type;
                selectedCell.startLivePlay();
            }
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            msg.obj = selectedCell;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Restores the previous mode only when one-cell mode was entered from a grid. It does not
     * restart the other cells.
     */
    public void exitSingleView()
    {
        if(lastScreen != -1 && screenMode == 1)
        {
            screenMode = lastScreen;
            lastScreen = -1;
            
            int index = findSelectedIndex();
            
            if(index < 0)
            {
                index = 0;
            }
            curPage = index/screenMode;
            
            relayout(true);
        }
        singleView = false;
    }

    /**
     * Returns -1 when the selected cell is not ready, else 0. It clears the last camera command so
     * the first drag always sends one, and it does not stop the other cells.
     */
    public int enterSingleView()
    {
        if(!selectedCell.isReady())
        {
            return -1;
        }

        if(zoomed)
        {
            zoomed = false;
            selectedCell.videoItem.resetZoom();
        }
        
        singleView = true;

        selectedDir = DIR_NONE;
        selectedSpeed = 0;
        
        if(screenMode != 1)
        {
            lastScreen = screenMode;
            screenMode = 1;
            int index = findSelectedIndex();
            if(index < 0)
                index = 0;
            curPage = index / screenMode;
            relayout(true);
        }

        return 0;
    }

    public int controlPtz(int dir, int speed)
    {
        return selectedCell.controlPtz(dir, speed);
    }

    /**
     * Passes the time in seconds, the zone offset in quarter hours and daylight time in hours.
     * Example: a zone offset of +5:30 is 19800000 ms, which gives 22, and one hour of daylight
     * time gives 1.
     */
    public int syncTime()
    {
        GregorianCalendar gc =  new GregorianCalendar();
        int zoneOffset = gc.get(Calendar.ZONE_OFFSET);//timezone 
        int dstOffset = gc.get(Calendar.DST_OFFSET);//Daylight Saving Time
        long curTime = gc.getTimeInMillis()/1000;
        return selectedCell.syncTime((int)(curTime),zoneOffset/(15*60*1000),dstOffset/(60*60*1000));
    }

    public void toggleRecord()
    {
        selectedCell.toggleRecord(this.getContext());
    }
    
    /**
     * When listening turns off, queued audio is dropped and playback stops.
     */
    public void toggleSelectedAudio()
    {
        selectedCell.toggleListening();
        if(selectedCell.getListening() == 0)
        {
            decodeHandler.removeMessages(1);
            decoder.stop();
        }
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.obj = selectedCell;
        uiHandler.sendMessage(msg);
    }
    
    public void saveSnapshot(int count)
    {
        selectedCell.saveSnapshot(count);
    }
    
    public int  getAlarmOut(char[] out)
    {
        return selectedCell.getAlarmOut(out);
    }
    
    public int setAlarmOut(char[] out)
    {
        return selectedCell.setAlarmOut(out);
    }
    
    public int getAlarmOutNum()
    {
        return selectedCell.getAlarmOutNum();
    }
    
    /**
     * When talking turns on, the empty message starts AudioThread's capture loop; otherwise queued
     * audio is dropped. Message 2 also updates the talkback marker.
     */
    public int switchTalk()
    {
        int status = selectedCell.switchTalk();
        if(selectedCell.talking == 1)
        {
            Message msg = audioHandler.obtainMessage();
            audioHandler.sendMessage(msg);
        }
        else
        {
            decodeHandler.removeMessages(1);
            decoder.stop();
        }
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;
        msg.obj = selectedCell;
        uiHandler.sendMessage(msg);
        
        return status;
    }
    
    /**
     * Resets every cell except index and reports each one to the listener; -1 resets them all.
     */
    public void stopOthers(int index)
    {
        for(int k =0;k<cells.size();k++)
        {
            if(k != index)
            {
                LivePlayer temp = cells.get(k);
                temp.resetSession();
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = temp;
                    uiHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Only stores the page; nothing scrolls or lays out until the next layout.
     */
    public void setCurPage(int c)
    {
        curPage = c;
    }
    /**
     * Turns to the page that holds cell index; a negative index means the first cell.
     */
    public void setStartIndex(int index)
    {
        if(index < 0)
        {
            index = 0;
        }
        // Example: index 10 with four per page gives page 2.
        curPage = index / screenMode;
    }
    public int getCurPage()
    {
        return curPage;
    }
    
    /**
     * Starts every cell except index (-1 starts all) and shows progress on each cell whose start
     * returns 0 or more.
     */
    public void startCellsExcept(int index)
    {
        for(int k= 0;k<cells.size();k++)
        {
            if(k != index)
            {
                LivePlayer temp = cells.get(k);
                if(temp.startLivePlay()>= 0)
                {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 3;
                    msg.obj = temp;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    public void stopAllCells()
    {
        stopOthers(-1);
    }

    public void stopAll()
    {
        stopAllCells();
    }
    
    /**
     * Builds a group holding a single record for the selected cell, with its channel number stored
     * 1-based.
     */
    public FavoriteGroup buildFavorite(String name)
    {
        FavoriteGroup group = new FavoriteGroup();
        group.setName(name);

        ChannelRecord record = new ChannelRecord();
        record.setDeviceId(selectedCell.getDeviceId());
        record.setChannelNo(selectedCell.getChannelIndex() + 1);
        group.addChannel(record);
        
        return group;
    }

    public void clearCells()
    {
        removeAllViews();
        cells.clear();
    }

    /**
     * Builds maxCells (36) cells: the first slotCount (32) get 0 as second argument, the rest 1.
     * Channels with a stored slot from 1 to slotCount fill cells[slot-1]; slot 5 goes to index 4
     * with slot 5. Other values are skipped.
     */
    public void loadCells()
    {
        removeAllViews();
        cells.clear();
        devices.clear();
        channelStore.loadAllDevices(devices);
        screenMode = screenConfig.getScreen();
        streamType = screenConfig.getType();
        
        for(int k = 0;k<maxCells;k++)
        {
            LivePlayer cell = null;
            if(k > (slotCount-1))
            {
                cell = new LivePlayer(getContext(), 1, streamType);
            }
            else
            {
                cell = new LivePlayer(getContext(), 0, streamType);
            }
            addView(cell.videoItem);
            cells.add(cell);
        }
        
        for(DeviceInfo device : devices)
        {
            for(DeviceItemInfo sub : device.getDeviceItemInfoVector())
            {
                // getIsLive holds the stored slot number.
                int index = sub.getIsLive();
                if(index > 0 && index < slotCount + 1)
                {
                    
                    cells.get(index-1).regtype = device.getRegtype();
                    cells.get(index-1).deviceId = device.getId();
                    cells.get(index-1).address = device.getAddress();
                    cells.get(index-1).qrcodeId = device.getQrcodeId();
                    cells.get(index-1).port = device.getPort();
                    cells.get(index-1).streamPort = device.getStreamPort();
                    cells.get(index-1).username = device.getUsername();
                    cells.get(index-1).password = device.getPassword();
                    cells.get(index-1).channelIndex = sub.getChannelNo()-1;
                    cells.get(index-1).recordPrefix = device.getNickname();
                    cells.get(index-1).slot = index;
                    cells.get(index-1).startMode = 0;
                    
                    // The caption is the device nickname and the 1-based channel number joined by
                    // an underscore.
                    String caption = device.getNickname()+"_"+sub.getChannelNo();
                    cells.get(index-1).videoItem.setText(caption);
                }
            }
        }
        // After the channel picker returns, the contents of the saved positions are exchanged; the
        // static fields are then cleared so later loads do not repeat the exchange.
        swapCells(pendingSelectedIndex, pendingUnusedIndex);
        pendingSelectedIndex = -1;
        pendingUnusedIndex = -1;
        invalidate();
    }


    // Swaps the contents of the two cells at the given positions
    private void swapCells(int to, int from)
    {
        // Nothing happens when either index is -1 or both are the same.
        if (to == from || to == -1 || from == -1)
            return;

        LivePlayer temp1 = new LivePlayer(getContext(), 0, streamType);
        LivePlayer temp2 = new LivePlayer(getContext(), 0, streamType);

        copyCell(temp1, cells.get(to));
        copyCell(temp2, cells.get(from));

        exchangeCells(temp1, temp2);
    }

    /**
     * The order matters: both threads start before any cell plays, cells are loaded only when the
     * list is empty, and the grid is laid out before every cell starts.
     */
    public void startPlayback()
    {
        netApi.SetBuffer(screenConfig.getBufferSize());
        new DecodeThread().start();
        new AudioThread().start();
        if(cells.size() == 0)
        {
            loadCells();
            updateAddMarks();
        }
        relayout(false);
        startAllCells();
    }

    /**
     * Returns true as soon as one cell has a stored slot.
     */
    public boolean hasAssignedCell()
    {
        boolean hasCell = false;
        for(int k = 0;k<cells.size();k++)
        {
            if(cells.get(k).slot > 0)
            {
            	hasCell = true;
            	break;
            }   
        }
        
        return hasCell;
    }
    /**
     * Routes data from NetApi by handle: frames to every cell with a matching play handle, and
     * audio, talk data and status only for the selected cell.
     */
    void setNetListeners()
    {
        netApi.setShowDataListener(new NetApi.DataListener()
        {
            
            @Override
            public void onAudio(int handle, byte[] data, int length, int type)
            {
                if(selectedCell == null )
                    return;
                // Only the selected cell's audio is used. With regtype 1 it is decoded while
                // talking or while listening is 1. For other types it is decoded only while listening is 1
                // and not talking.
                if(selectedCell.livePlayHandle == handle)
                {
                    if(selectedCell.regtype == 1)
                    {
                        if(selectedCell.talking == 1 || selectedCell.listening == 1)
                        {
                            // Each audio packet is queued to DecodeThread as message 1 with its
                            // type, length and bytes.
                            Message msg = decodeHandler.obtainMessage();
                            msg.what = 1;
                            Bundle bd = new Bundle();
                            bd.putInt("type", type);
                            bd.putInt("len", length);
                            bd.putByteArray("data", data);
                            msg.setData(bd);
                            decodeHandler.sendMessage(msg);
                        }
                    } 
                    else
                    {
                        if(selectedCell.talking == 1)
                        {
                        }
                        else if(selectedCell.talking == 1 || selectedCell.listening == 1)
                        {
                            Message msg = decodeHandler.obtainMessage();
                            msg.what = 1;
                            Bundle bd = new Bundle();
                            bd.putInt("type", type);
                            bd.putInt("len", length);
                            bd.putByteArray("data", data);
                            msg.setData(bd);
                            decodeHandler.sendMessage(msg);
                        }
                    }
                }
            }

            @Override
            public void onVideo(int handle, byte[] data, int width,int height, int speed, int frameRate, int status)
            {
                // Every cell whose handle matches draws the frame.
                for(int k = 0;k<cells.size();k++)
                {
                    LivePlayer temp = cells.get(k);
                    if(temp.livePlayHandle == handle)
                    {
                        temp.videoItem.drawFrame(data,width,height,speed,frameRate,status);
                    }
                }
            }

            @Override
            public void onTalk(int handle, byte[] data, int length,
                    int type)
            {
                // Talk audio is decoded only while the selected cell is talking and the handle is
                // its talk handle.
                if(selectedCell.talking == 1 && selectedCell.talkHandle == handle)
                {
                    Message msg = decodeHandler.obtainMessage();
                    msg.what = 1;
                    Bundle bd = new Bundle();
                    bd.putInt("type", type);
                    bd.putInt("len", length);
                    bd.putByteArray("data", data);
                    msg.setData(bd);
                    decodeHandler.sendMessage(msg);
                }
            }

            @Override
            public void onStatus(final int handle, final int status, final int talkType, final int type) {

                // Status is forwarded only for the selected cell.
                if(selectedCell == null || selectedCell.livePlayHandle != handle)
                    return;

                selectedCell.videoItem.sendStatus(status, talkType, type);
            }
        });
    }
    
    /**
     * Runs a looper that plays queued audio packets; when release quits the looper, the decoder is
     * stopped.
     */
    class DecodeThread extends Thread
    {
        private byte[] data;
        private int length;
        private int type;
        
        @Override
        public void run()
        {
            super.run();
            Looper.prepare();
            decodeHandler = new Handler()
            {

                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    Bundle bd = msg.getData();
                    data = bd.getByteArray("data");
                    length = bd.getInt("len");
                    type = bd.getInt("type");
                    // Packets whose type the decoder cannot play are dropped.
                    if(decoder.canPlay(type))
                        decoder.play(data, length);
                }
            };
            Looper.loop();
            decoder.stop();
        }
    };
    
    /**
     * Built during field initialisation, so it runs on the looper of the thread that constructed
     * the layout.
     */
    private UiHandler uiHandler = new UiHandler();
    
    /**
     * what 1 reports listening, talking and fillState to the listener; 2 also sets the talkback marker;
     * 3 shows the cell's progress. It is created with the layout, so it runs on the looper of the
     * thread that built it.
     */
    class UiHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case 1:
                LivePlayer temp1 = (LivePlayer)msg.obj;
                if(listener != null)
                {
                    listener.onCellStatusChanged(temp1.listening, temp1.talking, temp1.fillState);
                }
                break;
            case 2:
                LivePlayer temp2 = (LivePlayer)msg.obj;
                if(listener != null)
                {
                    listener.onCellStatusChanged(temp2.listening, temp2.talking, temp2.fillState);
                }
                if(temp2.talking == 1)
                    temp2.videoItem.setTalkbackStatus(true);
                else
                    temp2.videoItem.setTalkbackStatus(false);
                break;
            case 3:
                LivePlayer temp = (LivePlayer)msg.obj;
                temp.videoItem.showProgress();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Runs a looper; each message starts a capture loop that sends microphone samples for as long
     * as the selected cell's talking flag is 1, blocking this thread for that time.
     */
    class AudioThread extends Thread
    {
        short[] data = new short[2048];

        @Override
        public void run()
        {
            super.run();
            Looper.prepare();
            audioHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    audioEngine.start();
                    int encoderSize = 0;
                    int len = 0;
                    while (selectedCell.talking == 1)
                    {
                        // Samples per frame depend on the encoding. Example: encode_type 2 with
                        // frame_size 336 gives 336 / 168 * 320 = 640; encode_type 4 halves
                        // frame_size, and any other type uses frame_size itself.
                        if (selectedCell.voiceInfo.encode_type == 2)
                        {
                            encoderSize = selectedCell.voiceInfo.frame_size / 168;
                            encoderSize = encoderSize * 320;
                        }
                        else if(selectedCell.voiceInfo.encode_type ==  4)
                        {
                            encoderSize = selectedCell.voiceInfo.frame_size / 2;
                        }
                        else
                        {
                            encoderSize = selectedCell.voiceInfo.frame_size;
                        }

                        len = 0;
                        // Reads until a full frame is collected, each read after the samples before it.
                        while (len < encoderSize)
                        {
                            // Each read continues after the samples already collected and asks
                            // only for the rest of the frame.
                            len += audioEngine.read(data, len, encoderSize - len);
                        }

                        if (len > 0)
                        {
                            selectedCell.sendTalkData(data, len);
                        }
                    }
                    // The capture engine runs only while the loop above runs.
                    audioEngine.stop();
                }
            };
            Looper.loop();
        }
    }
    
    /**
     * The view starts at its old offset and scale and grows to its new rectangle. The translation
     * starts at the offset divided by the scale and ends at 0, while the scale goes from sXvalue
     * to 1; for example, a scale of 0.5 and an offset of 540 start the translation at 1080. Both
     * parts last animDuration and keep their end state.
     */
    AnimationSet buildMoveAnimation(float xValue, float yValue, float sXvalue)
    {
        AnimationSet ani = new AnimationSet(false);
        TranslateAnimation ani0 = new TranslateAnimation(xValue/sXvalue, 0, yValue/sXvalue, 0);//X轴方向移动的不同
        ani0.setFillAfter(true);
        ani0.setDuration(animDuration);
        ScaleAnimation ani1 = new ScaleAnimation(sXvalue, 1, sXvalue, 1);
        ani1.setFillAfter(true);
        ani1.setDuration(animDuration);
        ani.addAnimation(ani0);
        ani.addAnimation(ani1);
        ani.setFillAfter(true);
        ani.setFillEnabled(true);
        return ani;
    }

}
