/*
 * Draws a horizontally scrollable time ruler whose center line marks currentTime, with hour,
 * minute or 5-second tick labels and blue record bars on a bottom strip. A one-finger drag turns
 * pixel movement into a time shift through millisPerPixel. A two-finger pinch steps the zoom level
 * one place in or out when the gesture ends. Each change of time, zoom or size leads to the scale
 * being set, slots rebuilt when the level changed, slots and ranges repositioned against
 * currentTime, then a redraw. An optional PlaybackListener hears touch-down, drag, touch-up and
 * zoom-finished.
 */
package com.garladex.issmobile.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class TimelineLayout extends View {;

 /**
  * Zoom levels; one pixelsPerUnit spans one hour, one minute or five seconds respectively.
  */
 final int VIEW_HOUR = 1;

 final int VIEW_MINUTE = 2;

 final int VIEW_SECOND = 3;
 /**
  * Set from the first two-finger event until the gesture's final ACTION_UP or ACTION_CANCEL; while
  * set, single-finger events are not treated as drags.
  */
 boolean scaling = false;

private PlaybackListener playbackListener;

 private int viewType;

 private ArrayList<TimeSlot> timeSlots = new ArrayList<TimeSlot>();

 private ArrayList<TimelineItem> timeRanges = new ArrayList<TimelineItem>();

 private boolean dragging = false;

 private float touchStartX = 0;

 /**
  * Smallest horizontal move, in pixels, that handleTouchMove turns into a scroll.
  */
 private float dragThreshold = 0.2f;

 /**
  * Pixels per unit of the current level. It is 0 until the view is sized, so slots built in
  * initialize get an empty range until layoutSlots resets it.
  */
 private float pixelsPerUnit = 0;

 /**
  * X of the red center line; every slot and range position is an offset from it.
  */
 private float originX = 0;

 private float labelY = 15;

 private GregorianCalendar currentTime = new GregorianCalendar();

 private int viewWidth = 0;

 private int viewHeight = 0;

 private int headerTextSize = 0;

 private int minorTextSize = 0;

 private int rulerY = 0;

 private int tickStartY = 0;

 private float tickLength = 20;

 /**
  * Inverse scale that shiftTime uses to turn a drag distance into a time change.
  */
 private float millisPerPixel = 0;

 static private Typeface labelTypeface = Typeface.create(
    Typeface.SANS_SERIF, Typeface.BOLD
 );

 /**
  * Height in pixels of the bottom strip where ranges are drawn.
  */
 private int barHeight = 12;

 static private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

 private Paint paint = new Paint();

private ScaleGestureDetector scaleDetector;
public TimelineLayout(Context context, AttributeSet attrs){
	 super(context, attrs);
	 initialize(context);

	}
public TimelineLayout(Context context){
	 super(context);
	 initialize(context);

	}

/**
 * Rounds to the nearest pixel: 12 sp at scaled density 2.0 gives (int)(24.5) = 24.
 */
private int spToPx(Context ctx,float value){
	Resources r = ctx.getResources();
	return (int)(0.5f + value*r.getDisplayMetrics().scaledDensity);
}

 /**
  * The scale fields are still 0 here, so real positions exist only after onSizeChanged.
  */
 void initialize(Context context) {
	viewType = VIEW_HOUR;
	rebuildSlots();
	headerTextSize = spToPx(context, 12);
	minorTextSize = spToPx(context, 9);

	labelY = spToPx(context, 10);
	scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

 }

/**
 * Replaces the tick slots for the current level: 24 hourly, 60 per minute, or 12 at 5-second
 * steps. Each cycle spans count times pixelsPerUnit. Positions stay -1 until layoutSlots runs, so
 * every caller follows this with layoutSlots.
 */
void rebuildSlots(){
	timeSlots.clear();
	if (this.viewType == VIEW_HOUR) {
		for (int i = 0; i < 24; i++) {
			TimeSlot item = new TimeSlot(-1, i * 60 * 60);
			item.setRange(0, 24 * pixelsPerUnit);
			item.updateLabel(VIEW_HOUR);
			timeSlots.add(item);
		}
	}

	if (this.viewType == VIEW_MINUTE) {
		for (int i = 0; i < 60; i++) {
			TimeSlot item = new TimeSlot(-1, i * 60);
			item.setRange(0, 60 * pixelsPerUnit);
			item.updateLabel(VIEW_MINUTE);
			timeSlots.add(item);
		}
	}

	if (this.viewType == VIEW_SECOND) {
		for (int i = 0; i < 12; i++) {
			TimeSlot item = new TimeSlot(-1, i * 5);
			item.setRange(0, 12 * pixelsPerUnit);
			item.updateLabel(VIEW_SECOND);
			timeSlots.add(item);
		}
	}
}

/**
 * Places each slot at originX plus its offset from currentTime, then setPosition wraps it into the
 * cycle. Example in hour view with 270 px per hour, originX 540 and time 10:30:00: 11:00 is +1800
 * s, half a unit, so it lands at 675. 00:00 is -37800 s, at -2295, which wraps to 6480 - 2295 =
 * 4185, the next midnight.
 */
void layoutSlots() {
	Iterator<TimeSlot> mTimeSlot = timeSlots.iterator();
	int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
	int currentMinute = currentTime.get(Calendar.MINUTE);
	int currentSecond = currentTime.get(Calendar.SECOND);
	GregorianCalendar rangePosition = new GregorianCalendar();

	while (mTimeSlot.hasNext()) {
		TimeSlot slot = mTimeSlot.next();
		int offsetInSeconds = 0;
		int position;

		switch (viewType) {
			case VIEW_HOUR:
				offsetInSeconds =
					((slot.getHour() - currentHour) * 60 * 60)
					+ ((slot.getMinute() - currentMinute) * 60)
					+ (slot.getSecond()) - currentSecond;
				// Seconds become hours through milliseconds, then pixels; the int cast truncates
				// toward zero.
				position = (int)originX + (int)(offsetInSeconds * 1000 / 3600000. * pixelsPerUnit);
				slot.setRange(0, 24 * pixelsPerUnit);
				slot.updateLabel(VIEW_HOUR);
				break;
			case VIEW_MINUTE:
				offsetInSeconds =
					((slot.getMinute() - currentMinute) * 60)
					+ (slot.getSecond()) - currentSecond;
				position = (int)originX + (int)(offsetInSeconds * 1000 / 60000. * pixelsPerUnit);
				slot.setRange(0, 60 * pixelsPerUnit);
				slot.updateLabel(VIEW_MINUTE);
				break;
			case VIEW_SECOND:
				// Only the seconds field is compared, so the twelve ticks repeat each minute
				// around the center.
				offsetInSeconds = slot.getSecond() - currentSecond;
				position = (int)originX + (int)(offsetInSeconds * 1000 / 5000. * pixelsPerUnit);
				slot.setRange(0, 12 * pixelsPerUnit);
				slot.updateLabel(VIEW_SECOND);
				break;
			default:
				offsetInSeconds =
					((slot.getHour() - currentHour) * 60 * 60)
					+ ((slot.getMinute() - currentMinute) * 60)
					+ (slot.getSecond()) - currentSecond;
				position = (int)originX + (int)(offsetInSeconds * 1000 / 3600000. * pixelsPerUnit);
				slot.setRange(0, 24 * pixelsPerUnit);
				slot.updateLabel(VIEW_HOUR);
		}

		slot.setPosition(position);
    }
}

/**
 * Measures the pinch and applies at most one zoom step, only when the gesture ends.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener{;

private float spanStart, spanCurrent;

@Override
public boolean onScale(ScaleGestureDetector detector) {
	spanCurrent = detector.getCurrentSpan();

	// getCurrentSpan is absolute, so this return value does not change what onScaleEnd compares.
	return false;
}

@Override
public boolean onScaleBegin(ScaleGestureDetector detector) {
	spanStart = detector.getCurrentSpan();
	spanCurrent = detector.getCurrentSpan();
	// Returning true lets the detector keep reporting this gesture.
	return true;
}

@Override
public void onScaleEnd(ScaleGestureDetector detector) {
	// Ratio of final to initial finger distance. For example, 200 px growing to 300 px gives 1.5,
	// above 1.1, so hour view steps in to minute view. Between 0.9 and 1.1, or past either end
	// level, nothing changes.
	float scaleFactor = spanCurrent / spanStart;
	if (scaleFactor < 0.9) {
		if (viewType == VIEW_MINUTE) {
			setViewType(VIEW_HOUR);
		}
		else if (viewType == VIEW_SECOND) {
			setViewType(VIEW_MINUTE);
		}
	}
	else if (scaleFactor > 1.1) {
		if (viewType == VIEW_HOUR) {
			setViewType(VIEW_MINUTE);
		}
		else if (viewType == VIEW_MINUTE) {
			setViewType(VIEW_SECOND);
		}
	}
	// Runs even when the level stayed; the slot count depends on the level, so slots are rebuilt
	// before being placed.
	rebuildSlots();
	layoutSlots();
	layoutRanges();
	invalidate();
}
};

/**
 * Converts a record's times to x and width at the current scale. In hour view at 270 px per hour
 * with originX 540, a 30-minute record starting two hours before currentTime gets x 0 and width
 * 135. A width of 0 is kept until the next layoutRanges.
 */
private TimelineItem createRange(int recordType, Calendar start, Calendar end) {
	float posStart = 0;
	int width = 0;
	long rangeStart = start.getTimeInMillis();
	long rangeEnd = end.getTimeInMillis();
	long timeNow = currentTime.getTimeInMillis();

	switch (viewType) {
		case VIEW_HOUR:
			posStart = originX + (float)(((rangeStart - timeNow) / 3600000.) * pixelsPerUnit);
			width = (int)(((rangeEnd - rangeStart) / 3600000.) * pixelsPerUnit);
			break;
		case VIEW_MINUTE:
			posStart = originX + (float)(((rangeStart - timeNow) / 60000.) * pixelsPerUnit);
			width = (int)(((rangeEnd - rangeStart) / 60000.) * pixelsPerUnit);
			break;
		case VIEW_SECOND:
			posStart = originX + (float)(((rangeStart - timeNow) / 5000.) * pixelsPerUnit);
			width = (int)(((rangeEnd - rangeStart) / 5000.) * pixelsPerUnit);
			break;
		default:
			posStart = originX + (float)(((rangeStart - timeNow) / 3600000.) * pixelsPerUnit);
			width = (int)(((rangeEnd - rangeStart) / 3600000.) * pixelsPerUnit);
	}

	// Before sizing, viewHeight is 0 and y is -12; onSizeChanged calls layoutRanges, which redoes
	// it.
	TimelineItem range = new TimelineItem(posStart, viewHeight - barHeight, width, barHeight,
		recordType, start, end
	);

	return range;
}

/**
 * Recomputes every range's x, y and width from its stored times, the same way createRange does;
 * needed after any change of time, zoom or size.
 */
void layoutRanges() {
	Iterator<TimelineItem> mRangeEntry = timeRanges.iterator();

	while (mRangeEntry.hasNext()) {
		TimelineItem range = mRangeEntry.next();

		long rangeStart = range.getStartMillis();
		long rangeEnd = range.getEndMillis();
		long timeNow = currentTime.getTimeInMillis();
		float posStart = 0;
		int width = 0;
		float y = 0;

		switch (viewType) {
			case VIEW_HOUR:
				posStart = originX + (float)(((rangeStart - timeNow) / 3600000.) * pixelsPerUnit);
				y = viewHeight - barHeight;
				width = (int)(((rangeEnd - rangeStart) / 3600000.) * pixelsPerUnit);
				break;
			case VIEW_MINUTE:
				posStart = originX + (float)(((rangeStart - timeNow) / 60000.) * pixelsPerUnit);
				y = viewHeight - barHeight;
				width = (int)(((rangeEnd - rangeStart) / 60000.) * pixelsPerUnit);
				break;
			case VIEW_SECOND:
				posStart = originX + (float)(((rangeStart - timeNow) / 5000.) * pixelsPerUnit);
				y = viewHeight - barHeight;
				width = (int)(((rangeEnd - rangeStart) / 5000.) * pixelsPerUnit);
				break;
			default:
				posStart = originX + (float)(((rangeStart - timeNow) / 3600000.) * pixelsPerUnit);
				y = viewHeight - barHeight;
				width = (int)(((rangeEnd - rangeStart) / 3600000.) * pixelsPerUnit);
		}

		// At least one pixel, so records shorter than a pixel's worth of time still show.
		if (width == 0) width = 1;
		range.setLayout(posStart, y, width, barHeight);
	}
}

@Override
protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
	// Size is the first moment the scale is known; the layout calls at the end redo every position
	// computed earlier.
	super.onSizeChanged(width, height, oldWidth, oldHeight);
	viewHeight = height;
	viewWidth = width;
	originX = width/2;
	rulerY = (int)(0.5*height);
	tickStartY = rulerY + 4;

	// With width 1080 in hour view: originX 540, 270 px per hour, about 13333 ms per pixel. The
	// view then spans four hours, eight minutes, or ten 5-second units.
	if (viewType == VIEW_HOUR) {
		pixelsPerUnit = width / 4.0f;
		millisPerPixel = 3600000f / pixelsPerUnit;
	}

	else if (viewType == VIEW_MINUTE) {
		pixelsPerUnit = width / 8.0f;
		millisPerPixel = 60000f / pixelsPerUnit;
	}

	else {
		pixelsPerUnit = width / 10.0f;
		millisPerPixel = 5000f / pixelsPerUnit;
	}

	layoutSlots();
	layoutRanges();
}

private void handleTouchDown(MotionEvent event) {
	if (playbackListener != null) {
		playbackListener.onTouchDown();
	}

	touchStartX = event.getX();
	dragging = true;
}

private void handleTouchMove(MotionEvent event) {
	if (playbackListener != null) {
		playbackListener.onDrag();
	}

	float deltaX = event.getX() - touchStartX;
	// Small moves return without touching touchStartX, so they accumulate until the total passes
	// the threshold.
	if (Math.abs(deltaX) < dragThreshold) return;
	// Restarting here makes each scroll use the distance since the last applied move, not since
	// touch-down.
	touchStartX = event.getX();
	applyScroll(deltaX);
	invalidate();
}

private void handleTouchUp(MotionEvent event) {
	dragging = false;

	if (playbackListener != null) {
		playbackListener.onTouchUp();
	}
}

/**
 * Only time changes, so slots need repositioning but not rebuilding.
 */
private void applyScroll(float dX) {
	shiftTime(dX);
	layoutSlots();
	layoutRanges();
}

private void shiftTime(float dX) {
	// Dragging right moves to an earlier time: 27 px at about 13333 ms per pixel is roughly 360000
	// ms, six minutes back.
	long millis = (long)(millisPerPixel * dX);
	long newTime = currentTime.getTimeInMillis() - millis;
	currentTime.setTimeInMillis(newTime);
}

@Override
public boolean onTouchEvent(MotionEvent event){
	boolean consumeEvent = true;

	// More than two fingers: the event is consumed and ignored.
	if (event.getPointerCount() > 2){
		return true;
	}
	else if (event.getPointerCount() == 2) {
		scaling = true;
		// Two-finger events, including the ACTION_POINTER_UP that ends the pinch, go to the
		// detector, and its result is returned.
		consumeEvent = scaleDetector.onTouchEvent(event);
	}
	else if (scaling) {
		// Only a full ACTION_UP, or a cancel, ends the pinch, so the remaining finger cannot start
		// a drag.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			scaling = false;
			if (playbackListener != null) {
				// A drag that turned into a pinch ends with onZoomFinished; onTouchUp is not sent
				// for it.
				playbackListener.onZoomFinished();
			}
		}
	}
	else{
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				handleTouchDown(event);
				break;

			case MotionEvent.ACTION_MOVE:
				handleTouchMove(event);
				break;

			case MotionEvent.ACTION_UP:
				handleTouchUp(event);
				break;

			default:
				break;
		}
	}

	return consumeEvent;
}

/**
 * Paints in layers: red center line, date left of it, time right of it, tick labels and ticks,
 * white bottom strip, then blue ranges on top. The one Paint is shared, so colour and text size
 * carry from step to step.
 */
@Override
protected void onDraw(Canvas canvas){
	super.onDraw(canvas);
	Iterator<TimelineItem> mRanges = timeRanges.iterator();
	Iterator<TimeSlot> mTimeSlot = timeSlots.iterator();

	paint.setColor(Color.RED);
	canvas.drawLine(originX, 0, originX, viewHeight, paint);

	String text;
	float width;

	// Show the date
	text = dateFormat.format(currentTime.getTimeInMillis());
	paint.setColor(Color.WHITE);
	paint.setTextSize(headerTextSize);
	paint.setTypeface(labelTypeface);
	// The added 10 px leaves a gap between the date's right edge and the center line.
	width = 10 + paint.measureText(text);
	canvas.drawText(text, (originX - width), labelY, paint);

	float pos = originX + 10;

	// Hour view
	if (viewType == VIEW_HOUR) {
		// Show the hours
		text = String.format("%02d", currentTime.get(Calendar.HOUR_OF_DAY));
		// The unit of the current level is drawn in yellow and the rest of the time in white.
		paint.setColor(Color.YELLOW);
		canvas.drawText(text, pos, labelY, paint);

		// Show the minutes and seconds
		paint.setColor(Color.WHITE);
		pos = pos + paint.measureText(text);
		text = String.format(":%02d:%02d",
			currentTime.get(Calendar.MINUTE),
			currentTime.get(Calendar.SECOND)
		);
		canvas.drawText(text, pos, labelY, paint);
	}
	// Minute view
	if (viewType == VIEW_MINUTE) {
		// Show the hours
		text = String.format("%02d:", currentTime.get(Calendar.HOUR_OF_DAY));
		// Still white from the date step, since the hour-view branch did not run.
		canvas.drawText(text, pos, labelY, paint);
		paint.setColor(Color.YELLOW);
		pos = pos + paint.measureText(text);

		// Show the minutes and seconds
		text = String.format("%02d", currentTime.get(Calendar.MINUTE));
		canvas.drawText(text, pos, labelY, paint);
		paint.setColor(Color.WHITE);
		pos = pos + paint.measureText(text);
		text = String.format(":%02d",
			currentTime.get(Calendar.SECOND)
		);
		canvas.drawText(text, pos, labelY, paint);
	}

	// Second view
	if (viewType == VIEW_SECOND) {
		// Show the hours, minutes and seconds
		text = String.format("%02d:%02d:", currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));
		canvas.drawText(text, pos, labelY, paint);
		paint.setColor(Color.YELLOW);
		pos = pos + paint.measureText(text);

		// Show the seconds
		text = String.format("%02d", currentTime.get(Calendar.SECOND));
		canvas.drawText(text, pos, labelY, paint);
	}


	paint.setColor(Color.WHITE);
	TimeSlot slot;
	while (mTimeSlot.hasNext()) {
		slot = mTimeSlot.next();

		// Slots wrapped far off either side fail this check and are skipped.
		if (slot.isInRange(0, viewWidth)) {
			if (viewType == VIEW_HOUR) {
				// Labels are centered by the width of a sample string, not their own text.
				width = paint.measureText("00:00");
				canvas.drawText(
					slot.getLabel(), slot.getPosition() - (width/2),
					rulerY, paint
				);
			}
			else if (viewType == VIEW_MINUTE) {
				width = paint.measureText("00");
				canvas.drawText(
					slot.getLabel(), slot.getPosition()  - (width/2),
					rulerY, paint
				);
			}
			else if (viewType == VIEW_SECOND) {
				width = paint.measureText("00");
				canvas.drawText(
					slot.getLabel(), slot.getPosition() - (width/2),
					rulerY, paint
				);
			}

			canvas.drawLine(slot.getPosition(), tickStartY, slot.getPosition(), tickStartY + tickLength, paint);
		}
	}

	// Create the bottom timeline bar
	canvas.drawRect(0, viewHeight - barHeight, 0 + viewWidth, viewHeight, paint);

	TimelineItem range;
	while (mRanges.hasNext()) {
		range = mRanges.next();
		paint.setColor(Color.BLUE);
		// Each range clips itself to [0, viewWidth] and skips itself when wholly outside.
		range.draw(canvas, paint, 0, viewWidth);
	}
}

/**
 * Sets only the scale; slots and ranges keep old positions until a caller rebuilds and relays
 * them. Integer division: a 1080 px view gives 270 px per hour, 108 per minute, 98 per 5-second
 * unit. Before sizing, getWidth() is 0, so pixelsPerUnit is 0 and millisPerPixel becomes infinite
 * until onSizeChanged.
 */
void setViewType(int type) {
	switch (type) {
		case VIEW_HOUR:
			viewType = VIEW_HOUR;
			pixelsPerUnit = getWidth() / 4;
			millisPerPixel = 3600000f / pixelsPerUnit;
			break;
		case VIEW_MINUTE:
			viewType = VIEW_MINUTE;
			pixelsPerUnit = getWidth() / 10;
			millisPerPixel = 60000f / pixelsPerUnit;
			break;
		case VIEW_SECOND:
			viewType = VIEW_SECOND;
			pixelsPerUnit = getWidth() / 11;
			millisPerPixel = 5000f / pixelsPerUnit;
			break;
		default:
			viewType = VIEW_HOUR;
			pixelsPerUnit = getWidth() / 4;
			millisPerPixel = 3600000f / pixelsPerUnit;
	}
}

/**
 * Order matters: scale first, then slots for the new level, then their positions.
 */
public void setModel(int type) {
	setViewType(type);
	rebuildSlots();
	layoutSlots();
	layoutRanges();
	invalidate();
}

/**
 * Back to hour view with no ranges, centered on the present moment.
 */
public void reset() {
	setModel(VIEW_HOUR);
	timeRanges.clear();
	setCurrentTime(Calendar.getInstance());
	invalidate();
}

/**
 * Position comes from the current time and zoom; a null start or end adds nothing.
 */
public void addRange(int recordType, Calendar start, Calendar end) {
	if (null == start || null == end) return;
	timeRanges.add(createRange(recordType, start, end));
	invalidate();
}

public void setCurrentTime(Calendar time) {
	// Only the millisecond value is copied, so later changes to the caller's Calendar do not move
	// the view.
	currentTime.setTimeInMillis(time.getTimeInMillis());
	layoutSlots();
	layoutRanges();
	invalidate();
}

/**
 * Time under the center line, in epoch milliseconds.
 */
public long getCurrentTime() {
	return currentTime.getTimeInMillis();
}
/**
 * onTouchDown fires on a single-finger press and onDrag on every move, even below the threshold.
 * onTouchUp fires on a single-finger release, and onZoomFinished when a pinch's last finger lifts.
 */
public interface PlaybackListener{
	void onTouchDown();
	void onDrag();
	void onTouchUp();
	void onZoomFinished();
}

/**
 * May be null; every callback site checks before calling.
 */
public void setTimelineListener(PlaybackListener listener){
	this.playbackListener = listener;
}
}
