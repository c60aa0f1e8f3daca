/*
 * Checks the settings list's five collapsed groups and the four entries under Local settings.
 * Coming back from an entry's screen must reopen the list with only the last expanded group
 * expanded.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.configuration.ConfigurationSetActivity;

import org.junit.Test;

/** J36: the settings list. */
public class SettingsListTest extends SettingsCase {

	@Test
	public void groupsExpandAndTheLastOneIsExpandedAgainOnReturn() {
		ConfigurationActivity config = start(ConfigurationActivity.class);
		ExpandableListView l = list(config);
		String[] groups = { "Local settings", "Device settings", "Help", "About", "Cloud account" };
		for (int g = 0; g < groups.length; g++) {
			assertEquals(groups[g], ((TextView) row(l, g).findViewById(R.id.config_main_text)).getText().toString());
			assertFalse(l.isGroupExpanded(g));
		}
		// Expanding group 0 shifts the flat rows: its children take rows 1 to 4, so tapping row 3
		// opens Video settings.
		tap(l, 0);
		assertTrue(l.isGroupExpanded(0));
		String[] children = { "Turn on password", "Change password", "Video settings", "File management" };
		for (int c = 0; c < children.length; c++)
			assertEquals(children[c], ((TextView) row(l, 1 + c).findViewById(R.id.config_sub_text)).getText().toString());
		// Change password, child 1, cannot be selected while the password is off.
		assertFalse(l.getExpandableListAdapter().isChildSelectable(0, 1));
		tap(l, 3);
		ConfigurationSetActivity set = next(ConfigurationSetActivity.class);
		assertNotNull(set);
		// The screen's back button starts the settings list again rather than only finishing the
		// entry's screen.
		click(set, R.id.config_set_back_btn);
		ExpandableListView back = list(next(ConfigurationActivity.class));
		assertTrue(back.isGroupExpanded(0));
		for (int g = 1; g < groups.length; g++) assertFalse(back.isGroupExpanded(g));
	}
}
