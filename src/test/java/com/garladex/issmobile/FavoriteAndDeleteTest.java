package com.garladex.issmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.EditText;

import com.garladex.issmobile.liveplay.ChannelActivity;
import com.garladex.issmobile.liveplay.ChannelRecord;
import com.garladex.issmobile.liveplay.FavoriteGroup;
import com.garladex.issmobile.liveplay.LiveTestCase;
import com.garladex.issmobile.liveplay.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Favourites (from the live view; create, use, delete in the channel list) and their name checks; deleting a device. */
public class FavoriteAndDeleteTest extends LiveTestCase {

	private ExpandableListView list(ChannelActivity screen) {
		return (ExpandableListView) screen.findViewById(R.id.channel_expandablelistview);
	}

	/** The titles of the list's rows as shown (groups, and the children of expanded groups). */
	private List<String> rows(ChannelActivity screen) {
		ExpandableListView l = list(screen);
		idle();
		List<String> titles = new ArrayList<>();
		// Only the rows the list has laid out are read, so a title outside the shown window is
		// missing from the result.
		for (int i = 0; i < l.getChildCount(); i++) titles.add(text(l.getChildAt(i), R.id.channel_listitem_text_0));
		return titles;
	}

	/** The flat position of the row with the title. */
	private int at(ChannelActivity screen, String title) {
		int i = rows(screen).indexOf(title);
		// The failure message lists the shown titles, so a failed lookup tells what was on screen.
		assertTrue(title + " in " + rows(screen), i >= 0);
		return i + list(screen).getFirstVisiblePosition();
	}

	private void longPress(ChannelActivity screen, String group) {
		ExpandableListView l = list(screen);
		int pos = at(screen, group);
		// Calls the listener directly rather than simulating a press; row scrolls the position
		// into view first, so the view passed is laid out.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, pos), pos, l.getItemIdAtPosition(pos));
		idle();
	}

	/** Types the name into the latest dialog's text field and presses OK. */
	private void answer(String name) {
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(name);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private View favoriteButton() {
		View bar = main.findViewById(R.id.screensize_bar);
		// The favourite button is found by its text among the bar's touchable views; null when
		// none matches.
		for (View v : bar.getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(app.getString(R.string.Favorite))) return v;
		return null;
	}

	private List<String> favorites() {
		ArrayList<FavoriteGroup> groups = new ArrayList<>();
		db().loadFavorites(groups);
		List<String> names = new ArrayList<>();
		for (FavoriteGroup g : groups) names.add(g.getName() + g.getChannels().size());
		return names;
	}

	@Test
	public void favoritesAreAddedFromLiveViewAndCreatedUsedDeletedInTheChannelList() {
		DeviceInfo yard = dvr("Yard", 1, 2);
		live(300);
		favoriteButton().performClick();
		answer("Gate");
		idle();
		// favorites reads each group as its name plus its channel count, so Gate1 is Gate holding
		// one channel.
		assertEquals(List.of("Gate1"), favorites());
		click(main, R.id.live_navigationbar_right);
		ChannelActivity channels = next(ChannelActivity.class);
		assertEquals(List.of("Gate", "Yard"), rows(channels));
		click(channels, R.id.favorite_button);
		answer("Both");
		idle();
		assertEquals(List.of("Gate1", "Both2"), favorites());
		// A new favourite is listed after the earlier ones and before the devices.
		assertEquals(List.of("Gate", "Both", "Yard"), rows(channels));
		longPress(channels, "Both");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Gate1"), favorites());
		assertEquals(List.of("Gate", "Yard"), rows(channels));
		// Tapping Yard's box leaves the start button counting zero channels; tapping Gate's then
		// opens live view, after which Yard's slots read 1, 0, 0, 0.
		tapGroupBox(list(channels), at(channels, "Yard"));
		assertEquals(app.getString(R.string.StartPlay) + "(0)", ((Button) channels.findViewById(R.id.channel_preview_button)).getText());
		tapGroupBox(list(channels), at(channels, "Gate"));
		click(channels, R.id.channel_preview_button);
		assertNotNull(next(MainActivity.class));
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, slots(yard));
	}

	@Test
	public void aFavoriteSavedBeforeStartingKeepsTheNumbersJustChecked() {
		dvr("Fresh");
		ChannelActivity channels = start(ChannelActivity.class);
		// Expanding the first group puts its channels at flat positions 1 and 2. Tapping 2 before
		// 1 makes channel 2 the first checked, so the saved numbers are 2:1 and 1:2.
		list(channels).expandGroup(0);
		tap(list(channels), 2);
		tap(list(channels), 1);
		click(channels, R.id.favorite_button);
		answer("Pair");
		ArrayList<FavoriteGroup> groups = new ArrayList<>();
		db().loadFavorites(groups);
		List<String> numbers = new ArrayList<>();
		for (ChannelRecord c : groups.get(0).getChannels()) numbers.add(c.getChannelNo() + ":" + c.getCheckedNumber());
		// Sorted, because the test checks the pairs and not the order in which the channels are
		// stored.
		numbers.sort(null);
		assertEquals(List.of("1:2", "2:1"), numbers);
	}

	@Test
	public void aFavoriteNeedsANewNameAndAChannel() {
		dvr("Names", 1);
		live(300);
		favoriteButton().performClick();
		// An empty name is refused before any duplicate check; a second Night is refused both from
		// the live view and from the channel list.
		answer("");
		assertEquals(app.getString(R.string.FavoriteNameIsNull), toast());
		favoriteButton().performClick();
		answer("Night");
		favoriteButton().performClick();
		answer("Night");
		assertEquals(app.getString(R.string.FavoritesNameExist), toast());
		click(main, R.id.live_navigationbar_right);
		ChannelActivity channels = next(ChannelActivity.class);
		click(channels, R.id.favorite_button);
		answer("");
		assertEquals(app.getString(R.string.FavoriteNameIsNull), toast());
		click(channels, R.id.favorite_button);
		answer("Night");
		assertEquals(app.getString(R.string.FavoritesNameExist), toast());
		// With the only device's box tapped off no channel is chosen, so no name dialog opens and
		// the toast asks for a channel.
		tapGroupBox(list(channels), at(channels, "Names"));
		click(channels, R.id.favorite_button);
		idle();
		assertEquals(app.getString(R.string.SelectAtLeastOneChannel), toast());
		assertEquals(List.of("Night1"), favorites());
	}

	@Test
	public void longPressOnADeviceDeletesItWithItsAlarmsAndNotification() {
		DeviceInfo gone = dvr("Gone", 1);
		DeviceInfo kept = device("Kept", 0, "127.0.0.2", 5000, "admin", "1234", 1, 2);
		pushing(gone, "T3NOPUSH");
		// Gives the device to be deleted a push alarm id, a notification under id 4242 and one
		// unread alarm, so each can be seen removed.
		notified(gone, 4242);
		db().addAlarm(gone.id, 1, 1700000000, 1, 0);
		ChannelActivity channels = start(ChannelActivity.class);
		longPress(channels, "Gone");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Gone"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Kept"), rows(channels));
		assertNull(slots(gone));
		assertEquals(0, db().getUnreadTotal());
		assertNull(shadowOf(notifications()).getNotification(4242));
		// The second device is untouched: its one slot still reads 2.
		assertArrayEquals(new int[] { 2 }, slots(kept));
	}
}
