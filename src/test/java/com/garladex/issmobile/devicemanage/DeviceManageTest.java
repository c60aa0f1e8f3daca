/*
 * Tests the device management screens under Robolectric. Cases cover the stored device list and
 * how each type appears in it, the add form with its type defaults, and the field checks in Save's
 * order. Others cover a device that refuses the login, duplicates, editing, and a cloud device
 * changed through its account. The rest cover delete by long press, which unregisters push and
 * clears the notification, LAN search, a QR scan from a generated image, and starting live view
 * from a device. The helpers at the end open a list row, check the toast raised by Save, and
 * require exactly one stored device.
 */
package com.garladex.issmobile.devicemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garladex.issmobile.AppTestCase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceItemInfo;
import com.garladex.issmobile.DeviceManager;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.alarm.DeviceIdProvider;
import com.garladex.issmobile.cloud.CloudDevice;
import com.garladex.issmobile.liveplay.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J25-J31: the device list, the add/edit form, delete, LAN search, QR scan and live view from a device. */
public class DeviceManageTest extends AppTestCase {

	// J25
	@Test
	public void listShowsTypeAddressOrQrIdAndChannels() {
		storeDevice("Hall DVR", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		storeDevice("Garage", 3, "0", 0, "admin", "123456", 2, "SIMQR0003");
		storeDevice("Shed", 4, "192.168.1.10", 5000, "t4cloud", "t4pass", 1, "SIMQR0T4");
		DeviceManagerActivity list = start(DeviceManagerActivity.class);
		assertEquals("Hall DVR", row(list, 0, R.id.device_item_name));
		// Type 1 shows as "AHD DVR GM" with address:port. Type 3 shows its QR id instead, and type
		// 4 shows its QR id even though an address is stored.
		assertEquals("AHD DVR GM 127.0.0.1:8000, channels:4", row(list, 0, R.id.device_item_info));
		assertEquals("Diamond NVR Cloud SIMQR0003, channels:2", row(list, 1, R.id.device_item_info));
		assertEquals("IP/Domain SIMQR0T4, channels:1", row(list, 2, R.id.device_item_info));
	}

	// J26
	@Test
	public void addByHandFillsTypeDefaultsAndStoresTheDevicesChannels() {
		DeviceManagerActivity list = start(DeviceManagerActivity.class);
		click(list, R.id.device_manager_add);
		DeviceAddActivity form = next(DeviceAddActivity.class);
		// With nothing stored, a new form proposes the name "Device 0".
		assertEquals("Device 0", text(form, R.id.device_add_devicename));
		assertEquals(app.getString(R.string.InsertDeviceInfo), text(form, R.id.device_add_title));
		click(form, R.id.device_add_regtype);
		// Item 1 of the type dialog is AHD DVR GM, which fills in its default address, port and
		// user.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("AHD DVR GM", text(form, R.id.device_add_regtype));
		assertEquals("192.168.1.88", text(form, R.id.device_add_address));
		assertEquals("8000", text(form, R.id.device_add_port));
		assertEquals("admin", text(form, R.id.device_add_username));
		type(form, R.id.device_add_address, "127.0.0.1");
		click(form, R.id.device_add_save);
		settle(300);
		// The channel field is filled after saving with the count the device reported, not typed
		// by the user.
		assertEquals("4", text(form, R.id.device_add_channel));
		assertEquals(View.VISIBLE, form.findViewById(R.id.device_startlive_button).getVisibility());
		DeviceInfo d = only();
		assertEquals("Device 0", d.nickname);
		assertEquals(1, d.regtype);
		assertEquals("127.0.0.1", d.address);
		assertEquals(8000, d.port);
		assertEquals(4, d.channelnum);
		// The alarm id SIMDVR0001 was not typed into the form, yet it is stored with the device.
		assertEquals("SIMDVR0001", d.alarm_id);
		assertEquals(4, d.getDeviceItemInfoVector().size());
		// One channel entry is created per channel and numbered from 1, so the fourth entry has
		// number 4.
		assertEquals(4, d.getDeviceItemInfoVector().get(3).getChannelNo());
	}

	// J26: the form's input checks, in the order Save makes them
	@Test
	public void saveRefusesEachMissingField() {
		// Each step empties one field and refills the one emptied before, so Save reaches the next
		// check in turn.
		DeviceAddActivity form = start(DeviceAddActivity.class);
		type(form, R.id.device_add_devicename, "");
		assertSaveToast(form, R.string.NameEmpty);
		type(form, R.id.device_add_devicename, "Porch");
		type(form, R.id.device_add_address, "");
		assertSaveToast(form, R.string.AddressEmpty);
		type(form, R.id.device_add_address, "127.0.0.2");
		type(form, R.id.device_add_port, "");
		assertSaveToast(form, R.string.PortEmpty);
		type(form, R.id.device_add_port, "5000");
		type(form, R.id.device_add_username, "");
		assertSaveToast(form, R.string.UserNameEmpty);
		// None of the refused saves stored a device.
		assertTrue(devices(-1).isEmpty());
	}

	// J26: a device that refuses the login
	@Test
	public void wrongPasswordShowsTheDevicesRefusalAndStoresNothing() {
		DeviceAddActivity form = start(DeviceAddActivity.class);
		type(form, R.id.device_add_address, "127.0.0.2");
		// 9999 is not this device's password; it answers with code -245, shown through the
		// ResultFailed text.
		type(form, R.id.device_add_password, "9999");
		click(form, R.id.device_add_save);
		settle(300);
		assertEquals(app.getString(R.string.ResultFailed, -245), toast());
		// Nothing was saved, so the channel stays "0" and start live stays hidden.
		assertEquals("0", text(form, R.id.device_add_channel));
		assertEquals(View.GONE, form.findViewById(R.id.device_startlive_button).getVisibility());
		assertTrue(devices(-1).isEmpty());
	}

	// duplicate device names and addresses (the stored device found again by LAN search)
	@Test
	public void duplicateNameOrAddressIsRefused() {
		storeDevice("Porch", 0, "127.0.0.2", 5000, "admin", "1234", 1, "0");
		click(start(DeviceAddActivity.class), R.id.search_img);
		DeviceSearchActivity search = next(DeviceSearchActivity.class);
		settle(300);
		((ListView) search.findViewById(R.id.device_list)).performItemClick(null, 1, 1);
		DeviceAddActivity form = next(DeviceAddActivity.class);
		type(form, R.id.device_add_password, "1234");
		type(form, R.id.device_add_devicename, "Porch");
		// The name check comes before the address check, so "Porch" fails on the name and "Porch
		// 2" then fails on the address.
		assertSaveToast(form, R.string.DeviceNameExist);
		type(form, R.id.device_add_devicename, "Porch 2");
		assertSaveToast(form, R.string.DeviceAddrExist);
		// Only the device stored at the start remains.
		assertEquals(1, devices(-1).size());
	}

	// J27
	@Test
	public void editKeepsItsOwnNameAndHidesStartLiveUntilSaved() {
		storeDevice("Yard", 0, "127.0.0.2", 5000, "admin", "1234", 1, "0");
		DeviceAddActivity form = openRow(0);
		assertEquals(app.getString(R.string.ModifyDeviceInfo), text(form, R.id.device_add_title));
		assertEquals("127.0.0.2", text(form, R.id.device_add_address));
		View live = form.findViewById(R.id.device_startlive_button);
		// Start live is shown for a stored device, hidden as soon as a field changes, and shown
		// again after a successful save.
		assertEquals(View.VISIBLE, live.getVisibility());
		type(form, R.id.device_add_devicename, "Back yard");
		assertEquals(View.GONE, live.getVisibility());
		click(form, R.id.device_add_save);
		settle(300);
		assertEquals(View.VISIBLE, live.getVisibility());
		assertEquals("Back yard", only().nickname);
	}

	// J27: a cloud-account device is renamed and moved to another id through the account
	@Test
	public void cloudDeviceNameAndIdChangeThroughTheAccount() {
		// Logs in to the cloud account before syncing; the finally block logs out so later tests
		// start without this session.
		NetApi.getInstance().CloudUserLogin(cloudUser("t4cloud", "t4pass"));
		try {
			new DeviceManager(app).syncDevices("t4cloud", "t4pass");
			DeviceInfo synced = only();
			// The synced device is type 4 and shows its QR id SIMQR0003 in the address field.
			assertEquals(4, synced.regtype);
			DeviceAddActivity form = openRow(0);
			assertEquals("SIMQR0003", text(form, R.id.device_add_address));
			type(form, R.id.device_add_devicename, "T4 Shed");
			// Typing another id into the address field moves the device to SIMQR0T4 on the
			// account, as the list read back below shows.
			type(form, R.id.device_add_address, "SIMQR0T4");
			click(form, R.id.device_add_save);
			settle(300);
			assertEquals("1", text(form, R.id.device_add_channel));
			ArrayList<CloudDevice> cloud = new ArrayList<>();
			// The account's device list is read back to confirm that both the new name and the new
			// id reached it.
			NetApi.getInstance().GetDevicesList(cloudUser("t4cloud", "t4pass"), cloud, new CloudDevice(null, null));
			assertEquals(1, cloud.size());
			assertEquals("SIMQR0T4", cloud.get(0).id);
			assertEquals("T4 Shed", cloud.get(0).device_name);
			DeviceInfo d = only();
			assertEquals("SIMQR0T4", d.qrcode_id);
			// Both the local QR id and the alarm id follow the new id.
			assertEquals("SIMQR0T4", d.alarm_id);
		} finally {
			NetApi.getInstance().CloudUserLogout();
		}
	}

	// J28
	@Test
	public void longPressDeletesAfterConfirmUnregisteringPushFirst() {
		DeviceInfo d = storeDevice("Shed", 3, "0", 0, "admin", "123456", 1, "SIMQR0T4");
		// The device is given push, notification id 4711 and a server registration, so the delete
		// has each of them to remove.
		pushing(d, "SIMQR0T4");
		notified(d, 4711);
		NetApi.getInstance().AddPushDevice(new DeviceIdProvider().getDeviceId(app), "SIMQR0T4");
		assertTrue(registered("SIMQR0T4"));

		DeviceManagerActivity list = start(DeviceManagerActivity.class);
		ListView rows = list.findViewById(R.id.device_list);
		// Calls the long-click listener directly with a null view; position 0 selects the one
		// stored device.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		// The prompt appends the device name to the ConfirmDelete text.
		assertEquals(app.getString(R.string.ConfirmDelete) + " Shed?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(registered("SIMQR0T4"));
		assertNull(shadowOf(notifications()).getNotification(4711));
		assertTrue(devices(-1).isEmpty());
		// The list adapter is emptied as well as the stored devices.
		assertEquals(0, rows.getAdapter().getCount());
	}

	// J29
	@Test
	public void lanSearchListsDevicesAndPickFillsTheForm() {
		DeviceAddActivity form = start(DeviceAddActivity.class);
		click(form, R.id.search_img);
		DeviceSearchActivity search = next(DeviceSearchActivity.class);
		settle(300);
		ListView hits = search.findViewById(R.id.device_list);
		// Search rows are numbered from 1 and show the type with address:port.
		assertEquals("1", text(item(hits, 0), R.id.device_search_id));
		assertEquals("AHD DVR GM 127.0.0.1:8000", text(item(hits, 0), R.id.devices_search_info));
		assertEquals("IP/Domain 127.0.0.2:5000", text(item(hits, 1), R.id.devices_search_info));
		hits.performItemClick(null, 1, 1);
		// Peeking leaves the intent queued, so next() can still open the form from it.
		Intent back = shadowOf(app).peekNextStartedActivity();
		assertEquals(1, back.getIntExtra("search", 0));
		form = next(DeviceAddActivity.class);
		assertEquals("IP/Domain", text(form, R.id.device_add_regtype));
		assertEquals("127.0.0.2", text(form, R.id.device_add_address));
		assertEquals("5000", text(form, R.id.device_add_port));
		assertEquals("1", text(form, R.id.device_add_channel));
	}

	// J30
	@Test
	public void qrScanFillsTheQrIdIntoTheAddForm() throws Exception {
		File png = new File(app.getCacheDir(), "qr.png");
		// Encodes SIMQR0003 as a 200x200 matrix and draws each module as a black or white pixel
		// into a PNG.
		BitMatrix m = new QRCodeWriter().encode("SIMQR0003", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
		ImageIO.write(img, "png", png);
		// The system property points the capture screen at this image; it is cleared in finally so
		// later tests do not read it.
		System.setProperty(CaptureActivity.IMAGE_PROPERTY, png.getPath());
		try {
			DeviceAddActivity form = start(DeviceAddActivity.class);
			click(form, R.id.device_add_regtype);
			// Item 4 is the QR-code type, whose form shows the QR code label in place of an
			// address label.
			shadowOf(dialog()).clickOnItem(4);
			assertEquals(app.getString(R.string.QRCode), text(form, R.id.addr_name_text));
			click(form, R.id.search_img);
			assertNotNull(next(CaptureActivity.class));
			form = next(DeviceAddActivity.class);
			// After the scan, the form shows the Diamond NVR Cloud type with the scanned id and
			// hides the port row.
			assertEquals("Diamond NVR Cloud", text(form, R.id.device_add_regtype));
			assertEquals("SIMQR0003", text(form, R.id.device_add_address));
			assertEquals(View.GONE, form.findViewById(R.id.port_table).getVisibility());
		} finally {
			System.clearProperty(CaptureActivity.IMAGE_PROPERTY);
		}
	}

	// J31
	@Test
	public void startLiveFromTheDevicePutsAllChannelsInAFittingSplit() {
		storeDevice("Hall DVR", 1, "127.0.0.1", 8000, "admin", "", 4, "0");
		DeviceAddActivity form = openRow(0);
		click(form, R.id.device_startlive_button);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The device's four channels choose a four-way split.
		assertEquals(4, new SystemConfig(app).getScreen());
		// getIsLive equals each channel's own number, so all four channels are placed in the live
		// view.
		for (DeviceItemInfo ch : only().getDeviceItemInfoVector()) assertEquals(ch.getChannelNo(), ch.getIsLive());
	}

	private DeviceAddActivity openRow(int position) {
		DeviceManagerActivity list = start(DeviceManagerActivity.class);
		ListView rows = list.findViewById(R.id.device_list);
		// Clicks with a null view; position and id are both the row index.
		rows.performItemClick(null, position, position);
		return next(DeviceAddActivity.class);
	}

	private void assertSaveToast(DeviceAddActivity form, int message) {
		click(form, R.id.device_add_save);
		// Settles briefly so the toast raised by Save has been posted before it is read.
		settle(100);
		assertEquals(app.getString(message), toast());
	}

	private static String row(android.app.Activity a, int position, int id) {
		return text(item(a.findViewById(R.id.device_list), position), id);
	}

	private DeviceInfo only() {
		ArrayList<DeviceInfo> all = devices(-1);
		// Fails unless exactly one device is stored, so every test using this helper also checks
		// that nothing was duplicated.
		assertEquals(1, all.size());
		return all.get(0);
	}
}
