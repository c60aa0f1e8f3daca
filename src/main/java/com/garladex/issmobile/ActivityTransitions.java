/*
 * Wraps Activity.overridePendingTransition with three fixed exit and enter animation pairs, for
 * backward, forward and default screen changes. The platform applies each pair to the transition
 * just started or finished.
 */
package com.garladex.issmobile;

import android.app.Activity;

public class ActivityTransitions {
	public void applyBackTransition(Activity a) {
        a.overridePendingTransition(R.anim.activity_out_to_right, R.anim.activity_in_from_left);
    }

    public void applyForwardTransition(Activity a) {
    	 a.overridePendingTransition(R.anim.activity_out_to_left, R.anim.activity_in_from_right);
    	 
    }
    
    public void applyDefaultTransition(Activity a){
    	a.overridePendingTransition(R.anim.activity_default_out, R.anim.activity_default_in);
    }
}
