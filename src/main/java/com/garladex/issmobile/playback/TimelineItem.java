package com.garladex.issmobile.playback;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

/**
 * Represents a single range on the timeline.
 *
 * Provides functionality to create, layout, check ranges and draw
 * to the screen within the current view.
 */
public class TimelineItem {
	private int type;
	private float top;
	private float left;
	private float width;
	private float height;

	private Calendar startTime;
	private Calendar endTime;

	TimelineItem(float left, float top, int width, int height, int recordType, Calendar start, Calendar end) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.type = recordType;
		this.startTime = start;
		this.endTime = end;
	}

	/**
	 * @return the start time of the range in milliseconds
	 */
	public long getStartMillis() {
		return startTime.getTimeInMillis();
	}

	/**
	 * @return the end time of the range in milliseconds
	 */
	public long getEndMillis() {
		return endTime.getTimeInMillis();
	}

	public void setLayout(float left, float top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws only if the record overlaps [viewStartX, viewEndX], once. A rectangle crossing an edge
	 * is clamped to it, and the right side is drawn one pixel wider so a zero-width record still
	 * shows.
	 */
	public void draw(Canvas canvas, Paint paint, int viewStartX, int viewEndX) {
		if (!isInRange(viewStartX, viewEndX)) return;
		if (left < viewStartX && (left + width) > viewStartX) {
			canvas.drawRect(viewStartX, top, (left+width) + 1, top + height, paint);
		}
		else if (left < viewEndX && (left + width) > viewEndX) {
			canvas.drawRect(left, top, viewEndX + 1, top + height, paint);
		}
		else {
			canvas.drawRect(left, top, (left+width) + 1, top + height, paint);
		}
	}

	/**
	 * Inclusive, so a record touching an edge counts as visible.
	 */
	public boolean isInRange(float start, float end) {
		return ((left + width) >= start && left <= end);
	}
}
