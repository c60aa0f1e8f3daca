package com.garladex.issmobile;

/**
 * One child row of the settings list. A row with enabled 0 is drawn disabled and
 * cannot be selected; only a non-empty value gets a click listener.
 */
public class ConfigChild {
	public int enabled;
	public String title;
	public String value;

	public ConfigChild(int enabled, String title, String value) {
		this.enabled = enabled;
		this.title = title;
		this.value = value;
	}
}
