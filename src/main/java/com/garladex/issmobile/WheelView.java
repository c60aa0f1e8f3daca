package com.garladex.issmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: shows its adapter's items around the current one, which sits in the middle line.
 * A vertical drag turns it one item per item height (dragging up moves to later items); when the
 * finger lifts it rests on the nearest item. Scroll listeners hear when a drag starts and ends.
 * A cyclic wheel goes from the last item round to the first.
 */
public class WheelView extends View {

	/** Items shown: the current one with two above and two below. */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private Paint itemPaint;
	private Paint currentPaint;
	private int itemHeight;
	// Drag distance not yet turned into whole items.
	private float scrollOffset = 0;
	private float lastTouchY;
	private boolean scrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		float scaled = context.getResources().getDisplayMetrics().scaledDensity;
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(18 * scaled);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);
		currentPaint = new Paint(itemPaint);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setFakeBoldText(true);
		itemHeight = (int) (itemPaint.getTextSize() * 2);
		// The wheel is drawn in dark text, so without a background of its own from the layout it
		// brings a white one.
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		refreshItems();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	/**
	 * An index past either end wraps round on a cyclic wheel and stops at the end otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = getItemCount();
		if (count > 0) {
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else {
				index = Math.max(0, Math.min(index, count - 1));
			}
		}
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Redraws after the adapter's items changed in place (setRange); a current item past the new
	 * end moves to the last item.
	 */
	public void refreshItems() {
		int count = getItemCount();
		if (count > 0 && currentItem > count - 1) {
			currentItem = count - 1;
		}
		requestLayout();
		invalidate();
	}

	private int getItemCount() {
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/** The item shown at offset lines from the current one, or null where there is none. */
	private String getItemText(int offset) {
		int count = getItemCount();
		if (count == 0) {
			return null;
		}
		int index = currentItem + offset;
		if (cyclic) {
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 2 : Math.max(adapter.getMaxLength(), 2);
		int width = (int) (currentPaint.measureText("0") * (maxLength + 2))
				+ getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// Baseline that puts a line's text in the middle of its item height.
		float textShift = -(currentPaint.ascent() + currentPaint.descent()) / 2;
		int lines = getHeight() / itemHeight / 2 + 1;
		for (int i = -lines; i <= lines; i++) {
			String text = getItemText(i);
			if (text != null) {
				float y = centerY + i * itemHeight + scrollOffset;
				canvas.drawText(text, centerX, y + textShift, i == 0 ? currentPaint : itemPaint);
			}
		}
		// Lines above and below the current item.
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, itemPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, itemPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			scrollOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			turnByOffset();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollOffset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Past half an item height the drag moves one item (down to earlier items, up to later ones)
	 * and the offset drops by a whole item. A wheel that is not cyclic stops at its first and last
	 * item.
	 */
	private void turnByOffset() {
		int count = getItemCount();
		while (scrollOffset > itemHeight / 2f) {
			if (!cyclic && currentItem <= 0) {
				scrollOffset = 0;
				break;
			}
			currentItem = (currentItem - 1 + count) % count;
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2f) {
			if (!cyclic && currentItem >= count - 1) {
				scrollOffset = 0;
				break;
			}
			currentItem = (currentItem + 1) % count;
			scrollOffset += itemHeight;
		}
	}
}
