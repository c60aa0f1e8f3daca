/*
 * Shows a three-state check mark as the background of an ImageView. Callers register drawable
 * resource ids with setResourceIds, then call setCheckedType, which stores the state and swaps the
 * background to the matching id. The ids must be set before the state changes, because
 * setCheckedType reads whichever ids are stored at that moment.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CheckBoxImageView extends ImageView {

	public enum CheckedType {
		NO_CHECKED, SOME_CHECKED, ALL_CHECKED
	}

	private int allCheckedResId, noCheckedResId, someCheckedResId;
	private CheckedType checkedType;

	public CheckBoxImageView(Context context) {
		super(context);
	}

	public CheckBoxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The resource ids are still 0 here, and setBackgroundResource(0) removes any background,
		// so the view starts blank until ids and a state are set.
		checkedType = CheckedType.NO_CHECKED;
		setCheckedType(checkedType);
	}

	// the resourceId for the checked and no_checked
	public void setResourceIds(int checked, int no_checked) {
		// SOME_CHECKED reuses the checked drawable, so with this form the view looks two-state.
		this.allCheckedResId = checked;
		this.someCheckedResId = checked;
		this.noCheckedResId = no_checked;
	}
	
	// the resourceId for the checked and no_checked
	public void setResourceIds(int all_checked, int some_checked, int no_checked) {
		this.allCheckedResId = all_checked;
		this.someCheckedResId = some_checked;
		this.noCheckedResId = no_checked;
	}

	public CheckedType getCheckedType() {
		return checkedType;
	}

	// set the checkedtype, and also set the background resource for it
	public void setCheckedType(CheckedType checkedType) {
		this.checkedType = checkedType;
		switch (this.checkedType) {
		case ALL_CHECKED:
			this.setBackgroundResource(allCheckedResId);
			break;
		case SOME_CHECKED:
			this.setBackgroundResource(someCheckedResId);
			break;
		case NO_CHECKED:
			this.setBackgroundResource(noCheckedResId);
			break;
		default:
			this.setBackgroundResource(noCheckedResId);
			break;
		}
	}

}
