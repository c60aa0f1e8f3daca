/*
 * Lists the saved devices from the device database and lets the user open one for editing, add a
 * new one, delete one, or leave through the side menu. Every path to the add/edit screen first
 * copies the chosen device field by field into the shared CurrentDevice instance, which that
 * screen reads after this activity finishes. onCreate must run before the other handlers, since it
 * sets up the database, badge and adapter they use. onResume rebuilds the list from the database
 * each time the screen returns or a deletion completes, and the database's unread alarm total
 * drives the title badge.
 */
package com.garladex.issmobile.devicemanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.MenuPopup;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.alarm.AlarmConfigActivity;
import com.garladex.issmobile.alarm.CallbackReceiver;
import com.garladex.issmobile.alarm.DeviceIdProvider;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.liveplay.MainActivity;
import com.garladex.issmobile.logsearch.LogSearchActivity;
import com.garladex.issmobile.playback.RemotePlayBackActivity;

import java.util.ArrayList;

public class DeviceManagerActivity extends Activity implements View.OnClickListener
{
	private ListView deviceList;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Backs the adapter and both click listeners; cleared and reloaded from the database in
	 * onResume.
	 */
	private ArrayList<DeviceInfo> devices;
	private DeviceDatabase deviceDb;
	private DeviceListAdapter adapter;
	private DeviceTypeTable deviceTypes = new DeviceTypeTable();
	/**
	 * Taken once at construction; it stays valid because setCurrentDevice writes into this object
	 * rather than replacing it.
	 */
	private DeviceInfo selectedDevice = CurrentDevice.getDevice();
	private MenuPopup menuPopup;
	private NetApi netApi = NetApi.getInstance();
	private CallbackReceiver alarmReceiver;
	TextView alarmBadge;
	ActivityTransitions navigator = new ActivityTransitions();
	int alarmCount = 0;

	/**
	 * Shows the menu button and toggles a new popup anchored to it, hiding the alarm badge while
	 * the popup is open; the dismiss listener restores the badge from the database and drops the
	 * popup reference.
	 */
	private void showMenu()
	{
		final ImageButton menuButton = (ImageButton) findViewById(R.id.device_img_menu_btn);
		alarmBadge.setVisibility(View.GONE);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(this);
		menuPopup = new MenuPopup(this);
		menuPopup.toggle(menuButton);

		menuPopup.setMenuListener(new MenuPopup.OnMenuItemClickListener()
		{
			@Override
			public void onMenuItemClick(int itemPosition)
			{
				menuButton.setVisibility(View.INVISIBLE);
				menuPopup.dismiss();

				Intent intent = null;
				// Each item position chooses the screen to switch to; position 3 only closes the
				// menu and keeps this screen.
				switch (itemPosition)
				{
				case 0:
					intent = new Intent(DeviceManagerActivity.this, MainActivity.class);
					break;
				case 1:
					intent = new Intent(DeviceManagerActivity.this, RemotePlayBackActivity.class);
					break;
				case 2:
					intent = new Intent(DeviceManagerActivity.this, LogSearchActivity.class);
					break;
				case 3:
					return;
				case 4:
					intent = new Intent(DeviceManagerActivity.this, AlarmConfigActivity.class);
					break;
				case 5:
					intent = new Intent(DeviceManagerActivity.this, ConfigurationActivity.class);
					break;
				default:
					break;
				}

				// This activity finishes after launching the target, so leaving through the menu
				// does not keep it on the back stack.
				startActivity(intent);
				finish();
				navigator.applyDefaultTransition(DeviceManagerActivity.this);
			}
		});
		
		menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				menuButton.setVisibility(View.INVISIBLE);
				refreshAlarmBadge();
				menuPopup = null;
			}});
	}

	/**
	 * Caps the badge text at three characters: a total of 150 shows "99+", 7 shows "7", and 0 or a
	 * negative total hides the badge. Needs deviceDb and alarmBadge set, as onCreate does before
	 * its first call.
	 */
	void refreshAlarmBadge()
	{
		alarmCount = deviceDb.getUnreadTotal();
		if (alarmCount > 99)
		{
			alarmBadge.setText("99+");
			alarmBadge.setVisibility(View.VISIBLE);
		}
		else if (alarmCount > 0)
		{
			alarmBadge.setText(String.valueOf(alarmCount));
			alarmBadge.setVisibility(View.VISIBLE);
		}
		else
		{
			alarmBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies every field of src into the shared device instead of swapping the reference, so this
	 * activity and any other holder of CurrentDevice.getDevice() see the same values. A stored "0"
	 * for the QR code id or address becomes an empty string, and the modified marker is reset to
	 * 0.
	 */
	void setCurrentDevice(DeviceInfo src)
	{
		selectedDevice.setId(src.id);
		selectedDevice.setNickname(src.nickname);
		selectedDevice.setQrcodeId(src.qrcode_id);
		selectedDevice.setAddress(src.address);
		selectedDevice.setRegtype(src.regtype);
		selectedDevice.setUsername(src.username);
		selectedDevice.setPassword(src.password);
		selectedDevice.setPort(src.port);
		selectedDevice.setStreamPort(src.stream_port);
		selectedDevice.setChannelnum(src.channelnum);
		selectedDevice.setAlarmFlag(src.alarm_flag);
		selectedDevice.setAlarmId(src.alarm_id);
		selectedDevice.setNotifyId(src.notify_id);
		
		if (selectedDevice.qrcode_id.equals("0"))
		{
			selectedDevice.qrcode_id = "";
		}
		if (selectedDevice.address.equals("0"))
		{
			selectedDevice.address = "";
		}
		CurrentDevice.modified = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any started screen returning result code 1 sends the user on to MainActivity and closes
		// this list; other codes keep it open.
		switch (resultCode)
		{
		case 1:
			Intent intent = new Intent(DeviceManagerActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			navigator.applyDefaultTransition(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.device_manager_add:
		{
			// Picks the first free default nickname by appending a counter, rescanning the whole
			// list after each clash. Example: if nicknames DefaultName0 and DefaultName1 exist
			// (DefaultName being the string resource), num climbs 0, 1, 2 and the new nickname
			// ends in 2.
			DeviceInfo device = new DeviceInfo();
			int num = 0;
			int duplicated = 1;
			String title = "";
			while (duplicated == 1)
			{
				duplicated = 0;
				title = resources.getString(R.string.DefaultName) + num;
				for (DeviceInfo di : devices)
				{
					if (di.nickname.equals(title))
					{
						duplicated = 1;
						++num;
						break;
					}
				}
			}
			device.nickname = title;
			// The new device, with only its nickname set, becomes the shared one that the add
			// screen then edits.
			this.setCurrentDevice(device);
			Intent intent = new Intent(this, DeviceAddActivity.class);
			startActivity(intent);
			finish();
			navigator.applyForwardTransition(this);
		}
		break;
		case R.id.device_navigationbar_left:
			showMenu();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);
		// Starts from an empty selection so a device picked on an earlier visit does not carry
		// over.
		setCurrentDevice(new DeviceInfo());
		inflater = this.getLayoutInflater();
		resources = this.getResources();
		View addButton = findViewById(R.id.device_manager_add);
		addButton.setOnClickListener(this);
		View navbarLeft = findViewById(R.id.device_navigationbar_left);
		navbarLeft.setOnClickListener(this);
		deviceList = (ListView) findViewById(R.id.device_list);
		devices = new ArrayList<DeviceInfo>();
		// The database must be ready before refreshAlarmBadge below, which reads from it.
		deviceDb = DatabaseManager.getInstance().getDeviceDatabase(this);
		alarmBadge = (TextView) findViewById(R.id.title_alarm_number);
		refreshAlarmBadge();

		adapter = new DeviceListAdapter();
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter maps positions straight onto devices, so position indexes that list.
				DeviceInfo selected = devices.get(position);
				setCurrentDevice(selected);
				Intent intent = new Intent(DeviceManagerActivity.this, DeviceAddActivity.class);
				startActivity(intent);
				finish();
				navigator.applyForwardTransition(DeviceManagerActivity.this);
			}
		});

		deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final DeviceInfo selected = devices.get(position);
				// Asks for confirmation before deleting; returning true marks the long press as
				// handled, so the normal item click does not also fire.
				new AlertDialog.Builder(DeviceManagerActivity.this)
						.setTitle(R.string.Hint)
						.setMessage(resources.getString(R.string.ConfirmDelete) + " " + selected.getNickname() + "?")
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// A device with alarms on is first removed from the push service;
								// a negative return shows the code and stops, leaving the device,
								// its alarms and its notification in place.
								if (selected.alarm_flag == 1)
								{
									DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
									String deviceId = deviceIdProvider.getDeviceId(DeviceManagerActivity.this);
									int ret = netApi.DelPushDevice(deviceId, selected.alarm_id);
									if (ret < 0)
									{
										String hint = resources.getString(R.string.StopAlarmFailed) + ret;
										Toast.makeText(DeviceManagerActivity.this, hint, Toast.LENGTH_SHORT).show();
										return;
									}
								}
								// The notification is cleared and the alarms removed before the
								// device row, then onResume reloads the list so the deleted entry
								// disappears.
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(selected.notify_id);
								deviceDb.deleteAlarms(selected.getId());
								deviceDb.deleteDevice(selected.getId());
								onResume();
							}
						}).setNegativeButton(R.string.Cancel, null).show();
				return true;
			}
		});

		// Listens for the new-alarm broadcast while the activity exists; onDestroy unregisters it.
		alarmReceiver = new CallbackReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garladex.issmobile.alarm.NEW");
		registerReceiver(alarmReceiver, filter);
		alarmReceiver.setListener(new CallbackReceiver.ReceiverCallback(){
		});		
	}

	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(alarmReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back switches to MainActivity and closes this screen instead of returning to whatever
		// opened it.
		if (keyCode == KeyEvent.KEYCODE_BACK) // 返回键
		{
			Intent intent = new Intent(DeviceManagerActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			navigator.applyDefaultTransition(this);
		}
		return false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing first keeps entries from repeating, since loadAllDevices fills the list it is
		// given.
		devices.clear();
		deviceDb.loadAllDevices(devices);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	final class DeviceViewHolder
	{
		ImageView icon;
		TextView name;
		TextView info;
	}
	
	/**
	 * Item ids are just positions, so they shift whenever the list is reloaded.
	 */
	class DeviceListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return devices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DeviceViewHolder holder = null;
			// A new row is inflated and its holder stored in the tag; a recycled row reuses the
			// holder from its tag.
			if (convertView == null)
			{
				holder = new DeviceViewHolder();
				convertView = inflater.inflate(R.layout.device_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.device_item_img);
				holder.name = (TextView) convertView.findViewById(R.id.device_item_name);
				holder.info = (TextView) convertView.findViewById(R.id.device_item_info);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DeviceViewHolder) convertView.getTag();
			}
			DeviceInfo data = devices.get(position);
			holder.icon.setBackgroundResource(R.drawable.bg_listcell_icon_device);
			holder.name.setText(data.getNickname());
			// QR and cloud-account devices are shown by their QR code id instead of an address
			if (data.getRegtype() == 3 || data.getRegtype() == 4)
			{
				holder.info.setText(deviceTypes.getTypeName(data.getRegtype()) + " " + data.getQrcodeId()
						+ ", channels:" + data.getChannelnum());
			}
			else
			{
				// Other types show type name, address and port, e.g. type 2 with port 6060 and 4
				// channels gives "Diamond NVR <address>:6060, channels:4".
				holder.info.setText(deviceTypes.getTypeName(data.getRegtype()) + " "
						+ data.getAddress() + ":"
						+ data.getPort()
						+ ", channels:" + data.getChannelnum());
			}
			return convertView;
		}
	}
}
