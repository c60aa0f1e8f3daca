/*
 * Keeps one lazily created SessionState shared through getInstance; its state field starts at 0,
 * the STATE_IDLE value.
 */
package com.garladex.issmobile.cloud;

public class SessionState {
	public static int STATE_IDLE      = 0;
	public static int STATE_ACTIVE    = 1;
	public int        state           = 0;

	public static SessionState instance = null;
	
	public static SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}
}
