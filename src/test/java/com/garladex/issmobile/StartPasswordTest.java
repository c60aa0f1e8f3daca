/*
 * Turns the start password on, changes it and turns it off through the settings list, checking
 * SystemConfig after each save. It then checks that each password screen refuses bad input.
 * localGroup() opens a new settings list with Local settings expanded, so flat row 1 is the on/off
 * entry and row 2 is Change password. firstEntry reads row 1's label, which flips between Turn on
 * and Turn off as the stored password is set or cleared.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.configuration.ConfigurationPasswordCloseActivity;
import com.garladex.issmobile.configuration.ConfigurationPasswordModifyActivity;
import com.garladex.issmobile.configuration.ConfigurationPasswordOpenActivity;

import org.junit.Test;

/** J37: the start password turned on, changed and turned off from the settings list; the screens' input checks. */
public class StartPasswordTest extends SettingsCase {
	/**
	 * Made before each test and read after each save, so it shows what the screens wrote.
	 */
	private SystemConfig config;

	@org.junit.Before
	public void prefs() {
		config = new SystemConfig(app);
	}

	private ExpandableListView localGroup() {
		ExpandableListView l = list(start(ConfigurationActivity.class));
		tap(l, 0);
		return l;
	}

	private String firstEntry(ExpandableListView l) {
		return ((TextView) row(l, 1).findViewById(R.id.config_sub_text)).getText().toString();
	}

	@Test
	public void turnOnChangeAndTurnOff() {
		// With no password stored, row 1 opens the screen that turns the password on.
		tap(localGroup(), 1);
		ConfigurationPasswordOpenActivity open = next(ConfigurationPasswordOpenActivity.class);
		type(open, R.id.configuration_password_open_new, "2468");
		type(open, R.id.configuration_password_open_confirm, "2468");
		click(open, R.id.configuration_password_open_save_btn);
		assertEquals("2468", config.getPassword());
		// Saving returns to a list with Local settings still expanded, so row 1 now reads Turn off
		// password.
		ExpandableListView l = list(next(ConfigurationActivity.class));
		assertEquals("Turn off password", firstEntry(l));
		// Change password becomes selectable once a password exists.
		assertTrue(l.getExpandableListAdapter().isChildSelectable(0, 1));

		tap(l, 2);
		ConfigurationPasswordModifyActivity modify = next(ConfigurationPasswordModifyActivity.class);
		type(modify, R.id.configuration_password_modify_old, "2468");
		type(modify, R.id.configuration_password_modify_new, "1357");
		type(modify, R.id.configuration_password_modify_confirm, "1357");
		click(modify, R.id.configuration_password_modify_save_btn);
		assertEquals("1357", config.getPassword());

		l = list(next(ConfigurationActivity.class));
		// With a password stored, row 1 opens the turn-off screen.
		tap(l, 1);
		ConfigurationPasswordCloseActivity close = next(ConfigurationPasswordCloseActivity.class);
		type(close, R.id.configuration_password_clean, "1357");
		click(close, R.id.configuration_password_clean_save_btn);
		// Turning the password off stores an empty string.
		assertEquals("", config.getPassword());
		assertEquals("Turn on password", firstEntry(list(next(ConfigurationActivity.class))));
	}

	@Test
	public void wrongInputIsRefusedAndKeepsTheStoredPassword() {
		ConfigurationPasswordOpenActivity open = start(ConfigurationPasswordOpenActivity.class);
		// The checks answer in order: empty first, then the confirm mismatch. The comparison is
		// case-sensitive, so abc and ABC differ.
		click(open, R.id.configuration_password_open_save_btn);
		assertEquals("Password cannot be empty", toast());
		type(open, R.id.configuration_password_open_new, "abc");
		type(open, R.id.configuration_password_open_confirm, "ABC");
		click(open, R.id.configuration_password_open_save_btn);
		assertEquals("The two passwords differ", toast());
		assertEquals("", config.getPassword());
		assertFalse(open.isFinishing());

		// The password is set straight in the config, so the change and turn-off screens have one
		// to check against.
		config.setPassword("1234");
		ConfigurationPasswordModifyActivity modify = start(ConfigurationPasswordModifyActivity.class);
		type(modify, R.id.configuration_password_modify_old, "4321");
		// The old password is checked first, while the new fields are still empty.
		click(modify, R.id.configuration_password_modify_save_btn);
		assertEquals("Wrong password", toast());
		type(modify, R.id.configuration_password_modify_old, "1234");
		click(modify, R.id.configuration_password_modify_save_btn);
		assertEquals("Password cannot be empty", toast());
		type(modify, R.id.configuration_password_modify_new, "5678");
		// A trailing space is enough to make the two entries differ, so input is compared
		// untrimmed.
		type(modify, R.id.configuration_password_modify_confirm, "5678 ");
		click(modify, R.id.configuration_password_modify_save_btn);
		assertEquals("The two passwords differ", toast());
		assertFalse(modify.isFinishing());

		ConfigurationPasswordCloseActivity close = start(ConfigurationPasswordCloseActivity.class);
		// 12345 only begins with the stored 1234 and is still refused.
		type(close, R.id.configuration_password_clean, "12345");
		click(close, R.id.configuration_password_clean_save_btn);
		assertEquals("Wrong password", toast());
		assertFalse(close.isFinishing());
		assertEquals("1234", config.getPassword());
		// No screen was started, so refused saves never return to the settings list.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
