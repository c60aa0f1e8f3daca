/*
 * Stand-in for the support library's (obfuscated) pager class that the app's ToolViewPaper extends.
 * Only what ToolViewPaper uses: the (Context) and (Context, AttributeSet) constructors and the
 * ViewGroup members it overrides (onInterceptTouchEvent, dispatchTouchEvent, scrollTo).
 * Behaviour: children are laid out side by side, one page wide each; a horizontal drag scrolls
 * through scrollTo (so ToolViewPaper can block it) and snaps to the nearest page on release.
 */
package a.a.a.c;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

public class r extends ViewGroup {

	private final int touchSlop;
	private float downX, downY, lastX;
	private boolean dragging;
	private int page;

	public r(Context context) {
		this(context, null);
	}

	public r(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int childW = MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int innerH = Math.max(0, hSize - getPaddingTop() - getPaddingBottom());
		int childH = hMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(innerH, hMode);
		int maxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childW, childH);
			maxH = Math.max(maxH, child.getMeasuredHeight());
		}
		int height = hMode == MeasureSpec.EXACTLY ? hSize
				: maxH + getPaddingTop() + getPaddingBottom();
		if (hMode == MeasureSpec.AT_MOST) height = Math.min(height, hSize);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int right, int b) {
		int pageW = pageWidth();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getPaddingLeft() + i * pageW;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		if (changed) scrollTo(page * pageW, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) startDragIfHorizontal(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			return getChildCount() > 0;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) startDragIfHorizontal(ev);
			if (dragging) {
				float x = ev.getX();
				int maxX = Math.max(0, (getChildCount() - 1) * pageWidth());
				int target = (int) (getScrollX() + lastX - x);
				scrollTo(Math.max(0, Math.min(maxX, target)), 0);
				lastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				int pageW = pageWidth();
				if (pageW > 0) {
					int p = Math.round(getScrollX() / (float) pageW);
					page = Math.max(0, Math.min(getChildCount() - 1, p));
				}
				scrollTo(page * pageW, 0);
				dragging = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (dx > touchSlop && dx > dy) {
			dragging = true;
			lastX = ev.getX();
			ViewParent parent = getParent();
			if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private int pageWidth() {
		return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	}
}
