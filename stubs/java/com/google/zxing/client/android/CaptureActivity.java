/*
 * Stand-in for the ZXing Android app's QR scanner activity that DeviceAddActivity starts.
 * There is no camera: the "frame" is an image file named by the Java system property
 * qrscan.image, or else the environment variable QRSCAN_IMAGE. The QR code in it is decoded
 * with com.google.zxing:core, stored as the QR id of the shared CurrentDevice, and
 * DeviceAddActivity is started again with "qrcode"=1 (as DeviceSearchActivity does with "search").
 * Without an image or a readable code it shows a Toast and returns to the add form.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.devicemanage.CurrentDevice;
import com.garladex.issmobile.devicemanage.DeviceAddActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	public static final String IMAGE_PROPERTY = "qrscan.image";
	public static final String IMAGE_ENV = "QRSCAN_IMAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent back = new Intent(this, DeviceAddActivity.class);
		Bitmap frame = loadFrame();
		String text = frame == null ? null : decode(frame);
		if (text != null) {
			DeviceInfo device = CurrentDevice.getDevice();
			device.setQrcodeId(text);
			device.setAddress("0");
			back.putExtra("qrcode", 1);
		} else {
			Toast.makeText(getApplicationContext(),
					frame == null ? "No image to scan for a QR code" : "No QR code found",
					Toast.LENGTH_SHORT).show();
		}
		// DeviceAddActivity finished itself before starting the scanner, so it is started again.
		startActivity(back);
		finish();
		new ActivityTransitions().applyBackTransition(this);
	}

	private static Bitmap loadFrame() {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (path == null || path.isEmpty()) path = System.getenv(IMAGE_ENV);
		if (path == null || path.isEmpty()) return null;
		return BitmapFactory.decodeFile(path);
	}

	private static String decode(Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(bits, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
