package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garladex.issmobile.liveplay.ChannelActivity;
import com.garladex.issmobile.liveplay.FavoriteGroup;
import com.garladex.issmobile.liveplay.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J20 favourites (from the live view; create, use, delete in the channel list) and their name checks, J21 delete a device. */
public class FavoriteAndDeleteTest extends LiveScreenCase {

	private ExpandableListView list(ChannelActivity screen) {
		ExpandableListView l = (ExpandableListView) screen.findViewById(R.id.channel_expandablelistview);
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 2000);
		return l;
	}

	/** The titles of the list's rows as shown (groups, and the children of expanded groups). */
	private List<String> rows(ChannelActivity screen) {
		ExpandableListView l = list(screen);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			titles.add(((TextView) l.getChildAt(i).findViewById(R.id.channel_listitem_text_0)).getText().toString());
		return titles;
	}

	private View row(ChannelActivity screen, String title) {
		ExpandableListView l = list(screen);
		int i = rows(screen).indexOf(title);
		assertTrue(title + " in " + rows(screen), i >= 0);
		return l.getChildAt(i);
	}

	private void tapCheckBox(ChannelActivity screen, String group) {
		row(screen, group).findViewById(R.id.channel_listitem_state_layout).performClick();
		idle();
	}

	private void longPress(ChannelActivity screen, String group) {
		ExpandableListView l = list(screen);
		View r = row(screen, group);
		int pos = l.getPositionForView(r);
		l.getOnItemLongClickListener().onItemLongClick(l, r, pos, l.getItemIdAtPosition(pos));
		idle();
	}

	private View favoriteButton() {
		View bar = main.findViewById(R.id.screensize_bar);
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

	private int slot(int deviceId, int channel) {
		ArrayList<DeviceInfo> all = new ArrayList<>();
		db().loadAllDevices(all);
		for (DeviceInfo d : all)
			for (DeviceItemInfo c : d.getDeviceItemInfoVector())
				if (d.id == deviceId && c.getChannelNo() == channel) return c.getIsLive();
		return -1;
	}

	@Test
	public void favoritesAreAddedFromLiveViewAndCreatedUsedDeletedInTheChannelList() {
		DeviceInfo yard = dvr("Yard", 1, 2);
		live(300);
		favoriteButton().performClick();
		answer("Gate");
		idle();
		assertEquals(List.of("Gate1"), favorites());
		click(main, R.id.live_navigationbar_right);
		ChannelActivity channels = opened(ChannelActivity.class);
		assertEquals(List.of("Gate", "Yard"), rows(channels));
		click(channels, R.id.favorite_button);
		answer("Both");
		idle();
		assertEquals(List.of("Gate1", "Both2"), favorites());
		assertEquals(List.of("Gate", "Both", "Yard"), rows(channels));
		tapCheckBox(channels, "Yard");
		assertEquals(app.getString(R.string.StartPlay) + "(0)", ((Button) channels.findViewById(R.id.channel_preview_button)).getText());
		tapCheckBox(channels, "Gate");
		click(channels, R.id.channel_preview_button);
		assertNotNull(opened(MainActivity.class));
		assertEquals(1, slot(yard.id, 1));
		assertEquals(0, slot(yard.id, 2));
		longPress(channels, "Both");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Gate1"), favorites());
		assertEquals(List.of("Gate", "Yard"), rows(channels));
	}

	@Test
	public void aFavoriteNeedsANewNameAndAChannel() {
		dvr("Names", 1);
		live(300);
		favoriteButton().performClick();
		answer("");
		assertEquals(app.getString(R.string.FavoriteNameIsNull), toast());
		favoriteButton().performClick();
		answer("Night");
		favoriteButton().performClick();
		answer("Night");
		assertEquals(app.getString(R.string.FavoritesNameExist), toast());
		click(main, R.id.live_navigationbar_right);
		ChannelActivity channels = opened(ChannelActivity.class);
		click(channels, R.id.favorite_button);
		answer("");
		assertEquals(app.getString(R.string.FavoriteNameIsNull), toast());
		click(channels, R.id.favorite_button);
		answer("Night");
		assertEquals(app.getString(R.string.FavoritesNameExist), toast());
		tapCheckBox(channels, "Names");
		click(channels, R.id.favorite_button);
		idle();
		assertEquals(app.getString(R.string.SelectAtLeastOneChannel), toast());
		assertEquals(List.of("Night1"), favorites());
	}

	@Test
	public void longPressOnADeviceDeletesItWithItsAlarmsAndNotification() {
		DeviceInfo gone = dvr("Gone", 1);
		DeviceInfo kept = device("Kept", 0, "127.0.0.2", 5000, "admin", "1234", 1, "0", 2);
		db().setAlarmFlag(gone.id);
		db().updateAlarmId(gone.id, "T3NOPUSH");
		db().updateNotifyId(gone.id, 4242);
		db().addAlarm(gone.id, 1, 1700000000, 1, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(4242, new Notification.Builder(app, "t3").setContentTitle("Gone").build());
		ChannelActivity channels = open(ChannelActivity.class);
		longPress(channels, "Gone");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Gone"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Kept"), rows(channels));
		assertEquals(-1, slot(gone.id, 1));
		assertEquals(0, db().getUnreadTotal());
		assertEquals(null, shadowOf(nm).getNotification(4242));
		assertEquals(2, slot(kept.id, 1));
	}
}
