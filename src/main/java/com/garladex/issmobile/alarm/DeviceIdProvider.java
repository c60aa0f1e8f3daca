/*
 * Produces an identifier for this phone for the push add and delete calls. The first call builds
 * it and stores it in the private preferences "notice_preferences" under "device_id"; later calls
 * return the stored value. The static deviceId holds whatever was last returned.
 */
package com.garladex.issmobile.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceIdProvider {
	private TelephonyManager telephonyManager;
	private SharedPreferences prefs;
	
	/**
	 * Static, so it is overwritten by every getDeviceId call on any instance.
	 */
	public static String deviceId;
	
	public String getDeviceId(Context context) {
		
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		prefs = context.getSharedPreferences("notice_preferences", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null); 
        Log.e("11", "phone = " + deviceId);
        // Built only when nothing is stored, so once saved the id stays the same even if the
        // telephony or Android id changes.
        if (deviceId == null) {
            String pkgName = context.getPackageName();
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String szImei = telephonyManager.getDeviceId();
            String androidId = Settings.Secure.getString(context.getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
            // Package name is kept to digits and lowercase, e.g. com.garladex.issmobile →
            // comgarladexissmobile (20 chars), then the telephony id if present and the Android id;
            // the result is cut to 63 chars.
            String szId = pkgName.replaceAll("[^0-9a-z]","");
            if(szImei != null && szImei.length() != 0)
            	szId = szId.concat(szImei);
            szId = szId.concat(androidId);
            // e.g. 20 package chars, a 15-digit telephony id and a 16-character Android id give 51
            // chars, kept whole; only longer results are cut.
            if(szId.length() > 63)
            	deviceId = szId.substring(0, 63);
            else 
            	deviceId = szId;
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            // commit writes synchronously, so the id is stored before it is returned.
            editor.commit();
		}
        return deviceId;
	}
}
