package com.garladex.issmobile;

import java.util.ArrayList;

/**
 * One group of the settings list with its child rows. A group with enabled 0 is hidden and shows
 * no children.
 */
public class ConfigGroup {
	public int enabled;
	public String title;
	public String value;
	public ArrayList<ConfigChild> children = new ArrayList<ConfigChild>();

	public ConfigGroup(int enabled, String title, String value) {
		this.enabled = enabled;
		this.title = title;
		this.value = value;
	}
}
