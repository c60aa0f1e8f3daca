/*
 * A ViewPager whose paging can be turned off. Enabling applies at once, while disabling waits for
 * the next touch event dispatched to it. While off, it neither intercepts touches, leaving them to
 * child views, nor moves on scrollTo.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ToolViewPager extends ViewPager {

	private boolean canScroll = true;
	private boolean requestedCanScroll = true;//表示我们想要的值

	public ToolViewPager(Context context) {
		super(context);
	}

	public ToolViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 不可滑动时不拦截触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canScroll) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	/**
	 * 不可滑动时忽略滚动
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (canScroll) {
			super.scrollTo(x, y);
		}

	}

	/**
	 * 外部请求禁止滑动后，在下一次触摸分发时才真正禁止
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (requestedCanScroll == false) {
			canScroll = false;
		}
		return super.dispatchTouchEvent(ev);

	}

	/**
	 * Returns the applied state, which can still be true after setCanScroll(false) until the next
	 * touch arrives.
	 */
	public boolean getCanScroll() {
		return canScroll;
	}

	public void setCanScroll(boolean canScroll) {
		this.requestedCanScroll = canScroll;//每次来自外部的改变都保存在这里
		if (canScroll) {
			//当外部请求为可以滑动时，立即切换
			this.canScroll = true;
		}
	}
}
