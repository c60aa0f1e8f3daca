/*
 * Lets the user pick live-view channels from device groups and saved favorite groups in an
 * expandable list. Each checked channel gets a number that marks its cell, and the choice is then
 * saved and handed to MainActivity. reloadChannels fills channelGroups from the device database,
 * favorites first, and the adapter shows that same list, so every change is made in place and
 * followed by notifyDataSetChanged. The check and click handlers set numbers through
 * setChannelNumber, find free ones with isNumberInUse and refresh the count with countSelected,
 * which also rebuilds selectedEntries for the favorite dialog. startPreview and
 * startSingleChannelPlay write the numbers as live flags and a screen layout before leaving.
 */
package com.garladex.issmobile.liveplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.CheckBoxImageView;
import com.garladex.issmobile.ChannelListAdapter;
import com.garladex.issmobile.ChannelGroup;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.alarm.DeviceIdProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelActivity extends Activity implements View.OnClickListener {
	public static final String TAG = ChannelActivity.class.getSimpleName();
    ActivityTransitions navigator = new ActivityTransitions();
	/**
	 * Same list instance the adapter holds; reloadChannels clears and refills it, so it must not
	 * be reassigned after onCreate.
	 */
	private List<ChannelGroup> channelGroups;
	private ExpandableListView listView;
	private ChannelListAdapter listAdapter;
	private ArrayList<DeviceInfo> deviceArray;
	private ArrayList<FavoriteGroup> favoriteGroups;
	private Resources resources;
	private DeviceDatabase dao;
	/**
	 * Filled only by countSelected with checked channels of device groups; showFavoriteDialog
	 * reads it as of the last countSelected call.
	 */
	private ArrayList<ChannelItem> selectedEntries;
	private NetApi netApi = NetApi.getInstance();
	/**
	 * Upper bound for numbers handed out by a group check; comparing it with maxChannels picks
	 * which limit toast is shown.
	 */
	private int maxSelect = 32;
	private Button previewButton;
	private String previewTitle;
	private SystemConfig systemConfig;

	/**
	 * Writes the current numbers as live flags, chooses a layout that fits them and the requested
	 * start cell, and returns to MainActivity with the SINGLE_CHANEL extra. Live flags are cleared
	 * first so channels unchecked since the last save don't stay live; every group is scanned,
	 * favorites included.
	 */
	private void startSingleChannelPlay() {
		dao.clearLiveFlags();
		for (ChannelGroup entry : channelGroups) {
			List<ChannelItem> entries = entry.getChannels();
			Iterator itrx = entries.iterator();
			while (itrx.hasNext()) {
				ChannelItem item = (ChannelItem) itrx.next();
				if (item.getCheckedNumber() > 0)
					dao.updateLiveState(item
							.getDeviceId(), item.getChannelNo(), item.getCheckedNumber());
			}
		}
		// startIndex is -1 unless the intent supplies it, and maxSelectedNumber() returns at least
		// 1, so count is never below 1. startIndex is a 0-based cell, so the layout must hold
		// startIndex + 1 cells.
		int count = Math.max(maxSelectedNumber(),startIndex + 1);
			// Count is rounded up to a layout of 1, 4, 6 or 9, and counts above 9 keep 16.
			// Example: count 5 gives 6, count 7 gives 9.
			int screen = 16;
			if ((count <= 1))
				screen = 1;
			else if ((count > 1) && (count <= 4))
				screen = 4;
			else if ((count > 4) && (count <= 6))
				screen = 6;
			else if ((count > 6) && (count <= 9))
				screen = 9;
			// Saves both the layout size and the count it was derived from.
			new SystemConfig(this).saveLiveScreenInfo(screen, count);

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(TAG, "SINGLE_CHANEL");
		startActivity(i);
		finish();
		navigator.applyDefaultTransition(this);
	}

	/**
	 * Asks for a name and saves the channels selected in device groups as a new favorite group.
	 * Nothing opens when selectedEntries is empty, and it is only as fresh as the last
	 * countSelected call, which the handlers and reloadChannels make after each change.
	 */
	private void showFavoriteDialog() {
		if (this.selectedEntries.size() == 0) {
			Toast.makeText(this, resources.getString(R.string.SelectAtLeastOneChannel), Toast.LENGTH_SHORT).show();
		} else {
			LinearLayout layout = new LinearLayout(this);
            final EditText nameInput = new EditText(this);
            nameInput.setHint(R.string.InputFavoritesName);
			nameInput.requestLayout();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10, 0, 10, 0);
			nameInput.setLayoutParams(layoutParams);
			layout.addView(nameInput);
			new AlertDialog.Builder(this).setTitle(R.string.FavoriteName).setView(layout).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String name = nameInput.getText().toString();
					// An empty name only shows a toast; a name already used by a loaded favorite
					// also stops the save.
					if (name.length() != 0) {
						for (FavoriteGroup item : ChannelActivity.this.favoriteGroups)
							if (item.getName().equals(name)) {
								Toast.makeText(ChannelActivity.this,resources.getString(R.string.FavoritesNameExist), Toast.LENGTH_SHORT).show();
								return;
							}
						FavoriteGroup group = new FavoriteGroup();
						group.setName(name);
						// Each selected channel keeps its number; addChannel skips a second record
						// for the same device and channel.
						for (ChannelItem entry : ChannelActivity.this.selectedEntries) {
							if (entry.getCheckedNumber() > 0) {
								ChannelRecord record = new ChannelRecord();
								record.setDeviceId(entry
										.getDeviceId());
								record.setChannelNo(entry.getChannelNo());
								record.setCheckedNumber(entry.getCheckedNumber());
								group.addChannel(record);
							}
						}
						ChannelGroup item = new ChannelGroup(0,group.getName(),ChannelGroup.GroupType.FAVORITE);
						for (ChannelRecord chl : group.getChannels()) {
							item.getChannels().add(new FavoriteChannelEntry(chl.getRecordId(), chl.getDeviceId(), 0, chl.getChannelNo(), chl.getName(), chl.getDescription(), chl.getCheckedNumber()));
						}
						// The database assigns the group id, which replaces the 0 the list group
						// was built with.
						int favoriteGroupId = ChannelActivity.this.dao.addFavorite(group);
						group.setId(favoriteGroupId);
						item.setGroupId(favoriteGroupId);
						int i = 0;
						while (i < ChannelActivity.this.channelGroups.size())
							if (ChannelActivity.this.channelGroups.get(i).getType() == ChannelGroup.GroupType.DEVICE)
								break;
							else
								i++;
						// Rebuilding from the database brings the new favorite into the list ahead
						// of the device groups.
						ChannelActivity.this.reloadChannels();
					} else {
						Toast.makeText(ChannelActivity.this,ChannelActivity.this.resources.getString(R.string.FavoriteNameIsNull), Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton(R.string.Cancel, null).show();
		}
    }

	/**
	 * Same saving path as startSingleChannelPlay, but the layout depends only on the highest
	 * number and no extra goes into the intent. With nothing selected maxSelectedNumber returns 1,
	 * so a single cell is saved; for highest number 12 the screen stays 16.
	 */
	private void startPreview() {
		dao.clearLiveFlags();
		for (ChannelGroup entry : channelGroups) {
			List<ChannelItem> entries = entry.getChannels();
			Iterator itrx = entries.iterator();
			while (itrx.hasNext()) {
				ChannelItem item = (ChannelItem) itrx.next();
				if (item.getCheckedNumber() > 0)
					dao.updateLiveState(item
							.getDeviceId(), item.getChannelNo(), item.getCheckedNumber());
			}
		}
		int count = maxSelectedNumber();
		int screen = 16;
		if ((count <= 1))
			screen = 1;
		else if ((count > 1) && (count <= 4))
			screen = 4;
		else if ((count > 4) && (count <= 6))
			screen = 6;
		else if ((count > 6) && (count <= 9))
			screen = 9;
		new SystemConfig(this).saveLiveScreenInfo(screen, count);

		startActivity(new Intent(this, MainActivity.class));
		finish();
		navigator.applyDefaultTransition(this);
	}

	/**
	 * Rebuilds every group from the database: favorites first, then one group per device. Device
	 * channels take their number from the stored live flag, so the last saved selection shows as
	 * checked. Favorite entries keep their own stored number and get a title of the channel word
	 * plus number with no space, while device titles have one. Ends by refreshing the adapter and
	 * the button count, which also rebuilds selectedEntries.
	 */
	void reloadChannels() {
		channelGroups.clear();
		deviceArray.clear();
		favoriteGroups.clear();
		dao.loadAllDevices(deviceArray);
		dao.loadFavorites(favoriteGroups);
		for (FavoriteGroup group : favoriteGroups) {
			ChannelGroup entry = new ChannelGroup(group.getId(),
					group.getName(), ChannelGroup.GroupType.FAVORITE);
			for (ChannelRecord record : group.getChannels()) {
				entry.getChannels().add(new FavoriteChannelEntry(
						record.getRecordId(), record.getDeviceId(), 0,
						record.getChannelNo(), record.getName(), resources
								.getString(R.string.Channel)
								+ record.getChannelNo(), record.getCheckedNumber()));
			}
			channelGroups.add(entry);
		}
		for (DeviceInfo device : deviceArray) {
			ChannelGroup entry = new ChannelGroup(device.getId(),
					device.getNickname(), ChannelGroup.GroupType.DEVICE);
			for (DeviceItemInfo channel : device.getDeviceItemInfoVector()) {
				entry.getChannels().add ( new ChannelItem(
							channel.getDeviceId(), 0,
							channel.getChannelNo(),
						resources.getString(R.string.Channel)
								+ " " + channel.getChannelNo(),
						channel.getIsLive()));
			}
			channelGroups.add(entry);
		}
		listAdapter.notifyDataSetChanged();
		previewButton.setText( previewTitle + "("+ countSelected() +")");
	}

	/**
	 * Sets the number on every entry with this device and channel in any group, so a channel that
	 * also sits in a favorite shows the same number there. Passing 0 unchecks it.
	 */
	public void setChannelNumber(int devId, int channel, int number) {
		Iterator itrx = null;
		for (ChannelGroup group : channelGroups) {
			List<ChannelItem> entryList = group.getChannels();
			itrx = entryList.iterator();
			while (itrx.hasNext()) {
				ChannelItem entry = (ChannelItem) itrx.next();
				if ((entry.getDeviceId() == devId)
						&& (entry.getChannelNo() == channel))
					entry.setCheckedNumber(number);
			}
		}
	}

	/**
	 * Checks only device groups, so numbers held by favorite entries don't count as taken; the
	 * break leaves only the inner loop.
	 */
	boolean isNumberInUse(int n) {
		boolean inUse = false;
		for(ChannelGroup group: this.channelGroups){
			if (group.getType() != ChannelGroup.GroupType.DEVICE) {
				continue;
			}
			Iterator iterator = group.getChannels().iterator();
			while (iterator.hasNext()) {
				ChannelItem entry = (ChannelItem)iterator.next();
				if (entry.getCheckedNumber() == n) {
					inUse = true;
					break;
				}
			}
		}
		return inUse;
	}

    /**
     * Counts checked channels in device groups only, so a channel also listed in a favorite is
     * counted once, and rebuilds selectedEntries as a side effect.
     */
    public int countSelected() {
		this.selectedEntries.clear();
		for (ChannelGroup group : channelGroups) {
			if (group.getType() != ChannelGroup.GroupType.DEVICE) {
				continue;
			}
			List<ChannelItem> entryList = group.getChannels();
			for (ChannelItem item : entryList) {
				if (item.getCheckedNumber() > 0) {
					this.selectedEntries.add(item);
				}
			}
		}
		return this.selectedEntries.size();
    }

	/**
	 * Returns the highest number among checked device channels, not how many are checked, with a
	 * floor of 1. Example: numbers 1 and 5 give 5; nothing checked gives 1.
	 */
	public int maxSelectedNumber() {
		int max = 1;
		for (ChannelGroup group : channelGroups) {
			if (group.getType() != ChannelGroup.GroupType.DEVICE) {
				continue;
			}
			List<ChannelItem> entryList = group.getChannels();

			for (ChannelItem item : entryList) {
				if (item.getCheckedNumber() > max)
					max = item.getCheckedNumber();
			}
		}
		return max;
	}

	/**
	 * True by default; false puts the screen in add-only mode where each change plays at once.
	 */
	private boolean multiSelect = true;
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.channel_back_button:
				startSingleChannelPlay();
				break;
			case R.id.favorite_button:
				showFavoriteDialog();
				break;
			case R.id.channel_preview_button:
				startPreview();
				break;
			default:
				break;
		}
	}

	/**
	 * Cell index from the intent, -1 when absent.
	 */
	private int startIndex=-1;
	/**
	 * Limit on how many channels may be checked at once, read from the saved configuration.
	 */
	private int maxChannels;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		this.resources=getResources();
		// "ADD_ONE_DEVICE" hides the favorites bar and turns multiSelect off: checked channels
		// can't be unchecked and every change starts playback at once.
		if (getIntent()!= null&&getIntent().hasExtra(TAG) ){
			if( getIntent().getStringExtra(TAG).equals("ADD_ONE_DEVICE")){
				findViewById(R.id.channel_favorite_bar).setVisibility(View.GONE);
				multiSelect = false;
			}
		}
		if (getIntent()!= null&&getIntent().hasExtra(TAG+"index") ){
			startIndex=getIntent().getIntExtra(TAG+"index",-1);
		}



		listView = ((ExpandableListView)findViewById(R.id.channel_expandablelistview));
		findViewById(R.id.channel_back_button).setOnClickListener(this);
		findViewById(R.id.favorite_button).setOnClickListener(this);
		previewButton = (Button)findViewById(R.id.channel_preview_button);
		previewButton.setOnClickListener(this);
		previewTitle = resources.getString(R.string.StartPlay);

		this.dao = DatabaseManager.getInstance().getDeviceDatabase(this);
		this.channelGroups = new ArrayList<ChannelGroup>();
		this.deviceArray = new ArrayList<DeviceInfo>();
		this.favoriteGroups = new ArrayList<FavoriteGroup>();
		this.selectedEntries = new ArrayList<ChannelItem>();
		systemConfig = new SystemConfig(this);
		maxChannels = systemConfig.getMaxItemCount();

		this.listAdapter = new ChannelListAdapter(this, this.channelGroups);
		listAdapter.setCheckIcons(R.drawable.bn_checkbox_full,R.drawable.bn_checkbox_half,R.drawable.bn_checkbox_none);
		listView.setAdapter(this.listAdapter);

		listAdapter.setOnCheckClickListener(new ChannelListAdapter.OnCheckClickListener() {
			public void onCheckClick(int position,CheckBoxImageView.CheckedType state) {
				int selCount=0;
				for (ChannelItem entry:channelGroups.get(position).getChannels()) {
					if (entry.getCheckedNumber() > 0)
						selCount++;
				}
				// Outside multiSelect, a group click only proceeds when exactly one of its channels
				// is unchecked.
				if ((multiSelect) ||
						(selCount+1 == channelGroups.get(position).getChannels().size())) {
					// Only checking an empty group is limited: the whole group must fit beside the
					// current selection. Example: maxChannels 16, 10 selected and a group of 8
					// gives 18, so nothing changes.
					if ((channelGroups.get(position).getChannels().size()+countSelected() > maxChannels)
						&& (state == CheckBoxImageView.CheckedType.NO_CHECKED)) {
						if (maxChannels == maxSelect) {
							Toast.makeText(ChannelActivity.this, resources.getString(R.string.SelectMustLess16), Toast.LENGTH_SHORT).show();
						}
						if (maxChannels == 1) {
							Toast.makeText(ChannelActivity.this, resources.getString(R.string.SelectMustLess1), Toast.LENGTH_SHORT).show();
						}
						return;
					}


					for (ChannelItem entry : channelGroups.get(position).getChannels()) {
						// In multiSelect a partly or fully checked group is cleared. Otherwise each
						// unchecked channel gets the lowest free number, one channel at a time;
						// outside multiSelect checked channels keep theirs.
						if (multiSelect && ((state == CheckBoxImageView.CheckedType.SOME_CHECKED)
								|| (state == CheckBoxImageView.CheckedType.ALL_CHECKED))) {
							setChannelNumber(entry.getDeviceId(), entry.getChannelNo(), 0);
							entry.setCheckedNumber(0);
						} else if (entry.getCheckedNumber() == 0) {
							int n;
							// Finds the lowest number from 1 to maxSelect not held in a device
							// group. Example: with 1 and 3 taken, the first unchecked channel gets
							// 2 and the next gets 4. When all are taken the loop stops and the
							// remaining channels stay unchecked.
							for (n = 1; (n < maxSelect + 1) && (isNumberInUse(n)); n++) ;
							if (n == maxSelect + 1)
								break;
							setChannelNumber(entry.getDeviceId(), entry.getChannelNo(), n);
							entry.setCheckedNumber(n);
						}
					}
					listAdapter.notifyDataSetChanged();
					previewButton.setText( previewTitle + "("+ countSelected() +")");

					// Outside multiSelect the change is played immediately and this screen closes.
					if (!multiSelect) {
						startSingleChannelPlay();
					}
				}else {
					Toast.makeText(ChannelActivity.this.getApplicationContext(),resources.getString(R.string.OnlyOneChannelCanSelected),Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Returning false keeps the list's own expand and collapse on group taps.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				return false;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				ChannelItem chItem = channelGroups.get(groupPosition).getChannels().get(childPosition);
				int checkedNumber = chItem.getCheckedNumber();
				// n stays 0 for a checked channel, so clicking it again unchecks it.
				int n = 0;
				// Outside multiSelect a checked channel cannot be unchecked.
				if ((! multiSelect)&&(checkedNumber>0)) {
					Toast.makeText(ChannelActivity.this.getApplicationContext(),resources.getString(R.string.CanOnlyAddChannel),Toast.LENGTH_SHORT).show();
					return false;
				}
				// The limit only blocks adding; unchecking always goes through.
				if ((countSelected() >= maxChannels)&&(checkedNumber==0)) {
					if (maxChannels == maxSelect) {
						Toast.makeText(ChannelActivity.this, resources.getString(R.string.SelectMustLess16), Toast.LENGTH_SHORT).show();
					}
					if (maxChannels == 1) {
						Toast.makeText(ChannelActivity.this, resources.getString(R.string.SelectMustLess1), Toast.LENGTH_SHORT).show();
					}
				} else{
					if (checkedNumber==0){
						int i;
						// Searches from 1 up to maxChannels for a free number. Example: with
						// maxChannels 4 and numbers 1 and 2 taken, the channel gets 3.
						for (i = 1; (i < maxChannels + 1)&&(isNumberInUse(i)); i++) ;
						n = i ;
					}
					setChannelNumber(chItem.getDeviceId(), chItem.getChannelNo(), n);
					listAdapter.notifyDataSetChanged();
					previewButton.setText( previewTitle + "(" +countSelected()+ ")");
					if (! multiSelect) {
						startSingleChannelPlay();
					}
				}
				// Returning false leaves the click unconsumed for the list.
				return false;
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only group rows open the delete prompt; returning true marks the long press as
				// handled, and child rows fall through with false.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					long packedPosition = ((ExpandableListView) parent).getExpandableListPosition(position);
					int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
					final ChannelGroup item = channelGroups.get(groupPosition);
					new AlertDialog.Builder(ChannelActivity.this).setTitle(R.string.Hint).setIcon(android.R.drawable.ic_dialog_alert).setMessage(resources.getString(R.string.ConfirmDelete) + " " + item.getTitle() + " 吗?").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (item.getType() == ChannelGroup.GroupType.DEVICE) {
								DeviceInfo device = new DeviceInfo();
								// Looks up the device by group id; if none matches, the fresh
								// DeviceInfo is used as is.
								for (int i = 0; i < deviceArray.size(); i++) {
									if (deviceArray.get(i).id == item.getGroupId()) {
										device = deviceArray.get(i);
										break;
									}
								}
								// A device with alarms on is first removed from push delivery for
								// this handset's id. On a negative result the deletion stops and
								// the code is shown in the toast; otherwise its notification is
								// cancelled.
								if (device.alarm_flag == 1) {
									int ret = ChannelActivity.this.netApi.DelPushDevice(new DeviceIdProvider().getDeviceId(ChannelActivity.this), device.alarm_id);
									if (ret < 0) {
										Toast.makeText(ChannelActivity.this, resources.getString(R.string.StopAlarmFailed) + ret, Toast.LENGTH_SHORT).show();
										return;
									}
									((NotificationManager) ChannelActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(device.notify_id);
								}
								// Alarms are removed before the device itself.
								ChannelActivity.this.dao.deleteAlarms(item.getGroupId());
								ChannelActivity.this.dao.deleteDevice(item.getGroupId());
							} else if (item.getType() == ChannelGroup.GroupType.FAVORITE) {
								ChannelActivity.this.dao.deleteFavorite(item.getGroupId());
							}
							ChannelActivity.this.reloadChannels();
						}
					}).setNegativeButton(R.string.Cancel, null).show();
					return true;
				}
				return false;
			}
		});

		reloadChannels();
	}

    /**
     * Back returns to MainActivity with the back transition; false is returned for every key, back
     * included.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			navigator.applyBackTransition(this);
		}
		return false;
    }

}
