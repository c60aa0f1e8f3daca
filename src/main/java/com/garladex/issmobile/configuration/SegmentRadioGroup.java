/*
 * A RadioGroup that, once its children are inflated from layout, gives every child button the same
 * segment selector background. Zero children leave it unchanged, and one child gets the same
 * background.
 */
package com.garladex.issmobile.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.garladex.issmobile.R;

public class SegmentRadioGroup extends RadioGroup 
{
	public SegmentRadioGroup(Context context)
	{
		super(context);
	}
	
	public SegmentRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    /**
     * The first, middle and last children each get the same drawable, so a group of 3 ends with
     * all three buttons styled alike.
     */
    private void styleSegments()
    {
        int childCount = super.getChildCount();
        if (childCount > 1) 
        {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_selector);

            for (int i = 1; i < childCount - 1; i++) 
            {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_selector);
            }
            super.getChildAt(childCount - 1).setBackgroundResource(R.drawable.segment_radio_selector);
        }
        else if(childCount == 1)
        {
        	super.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_selector);
        }
    }
    
    @Override
    protected void onFinishInflate() 
    {
        super.onFinishInflate();
        // Runs after inflation so the children declared in the layout exist; children added later
        // in code are not styled.
        styleSegments();
    }

}
