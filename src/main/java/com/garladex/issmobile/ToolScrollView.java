/*
 * A horizontal scroll view that, after every scroll change and every layout, reports three values
 * to one ScrollListener: the scroll offset, its own measured width and the right edge of its last
 * child. A listener can compare them: with scrollX 200, width 400 and right edge 600, 200 + 400 =
 * 600 means the content is scrolled to its end.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ToolScrollView extends HorizontalScrollView {

	private ScrollListener scrollListener;
	public interface ScrollListener{
		void onScrolled(int scrollX, int width, int scrollWidth);
	}
	/**
	 * Must be set before the first layout, because onLayout and onScrollChanged call the listener
	 * without a null check.
	 */
	public void setScrollViewCallBack(ScrollListener callback){
         scrollListener=callback;
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// 第一步：获取滚动的X轴值
		int scrollX = getScrollX();

		// 第二步：获取ScrollView的测量宽度
		int width = getMeasuredWidth();

		// 第三步：获取HorizontalScrollView唯一子控件
		View view = getChildAt(this.getChildCount() - 1);

		// 第四步：获取子控件的右边界
		int scrollWidth = view.getRight();
		this.scrollListener.onScrolled(scrollX, width, scrollWidth);
	}
	public ToolScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ToolScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ToolScrollView(Context context) {
		super(context);
	}

	/**
	 * Reporting here too gives the listener the starting values before any scrolling happens.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 第一步：获取滚动的X轴值
		int scrollX = getScrollX();

		// 第二步：获取ScrollView的测量宽度
		int width = getMeasuredWidth();

		// 第三步：获取HorizontalScrollView唯一子控件
		View view = getChildAt(this.getChildCount() - 1);

		// 第四步：获取子控件的右边界
		int scrollWidth = view.getRight();
		this.scrollListener.onScrolled(scrollX, width, scrollWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
