/*
 * EditText with an optional left icon, taken from the LeftImage attribute, and a clear button on
 * the right. updateClearIcon shows the clear icon only while there is text. The text watcher and
 * the focus listener call it as the text and focus change. onTouchEvent clears the text when a tap
 * ends on the icon.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MyEditText extends EditText implements View.OnFocusChangeListener {
	private Context context;
	private Drawable deleteIcon;
	private Drawable leftIcon;

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(attrs);
	}

	private void updateClearIcon() {
		if(this.length() == 0){
			setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		}
		else {
			setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, deleteIcon, null);
		}
	}
	private void init(AttributeSet attrs) {
		Resources res = context.getResources();
		deleteIcon = res.getDrawable(R.drawable.edittext_delete);

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearIcon();
			}
		});
		// Runs while leftIcon is still null, so it runs again below once a left icon is found.
		updateClearIcon();
		// Read with a null namespace, so the layout gives this attribute without a prefix.
		int leftImage = attrs.getAttributeResourceValue(null, "LeftImage", 0);
		if( leftImage > 0){
			leftIcon = context.getResources().getDrawable(leftImage);
		}
		else {
			leftIcon = null;
		}
		
		if(leftIcon != null){
			updateClearIcon();
		}
		// Replaces any padding set in the layout.
		this.setPadding(5, 5, 5, 5);
		this.setCompoundDrawablePadding(10);
		setOnFocusChangeListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			updateClearIcon();
		}
		else {
			// Losing focus hides the clear icon even while text is present.
			setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (deleteIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
			// Example: with width 300, right padding 5 and total right padding 45, x must fall
			// between 255 and 295. With an icon 30 high in a view 50 high, top is 10, so y must
			// fall between 10 and 40. All bounds are exclusive.
			int eventX = (int) event.getX();
			// touch lies horizontally on the delete icon
			boolean onIconX = ((eventX > (this.getWidth() - this.getTotalPaddingRight())) && (eventX < (getWidth() - getPaddingRight())));
			int iconHeight = deleteIcon.getBounds().height();
			int eventY = (int) event.getY();
			int top = (this.getHeight() - iconHeight)/2;
			if (onIconX && (eventY > top) && (eventY < iconHeight + top))
				setText("");
		}
		// The event still goes to EditText afterwards, so normal cursor and focus handling runs as
		// well.
		return super.onTouchEvent(event);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		this.setSelection(length()); // cursor at the end; a null text is set as empty.
	}
}
