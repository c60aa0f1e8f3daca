/*
 * Reads and writes app settings in two private SharedPreferences files. system_config holds login,
 * buffer, spacing and stream type settings; liveScreenInfo holds the live view layout. Each getter
 * opens the file afresh, so the next read sees a value written by a setter. Each setter writes
 * with commit, which blocks until the change is stored.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemConfig {
    /**
     * Used only to reach SharedPreferences; it must be set before any getter or setter runs.
     */
    public Context context;

    public SystemConfig(Context context) {
        this.context = context;
    }

    public int getAutoLogin() {
        // Defaults apply when a key is absent: auto-login off (0), buffer
        // 300, space 1, screen 1.
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getInt("auto_login", 0);
    }

    public int getBufferSize() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getInt("buffer", 300);
    }

    public int getDefaultType() {
        // A constant that setType does not affect; getType reads the stored choice instead.
        return 1;
    }

    /**
     * The stream type chosen in the video settings (0 main, 1 sub), written by setType.
     */
    public int getType() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getInt("type", 1);
    }

    public int getMaxItemCount() {
        // A fixed cap of 32, not a stored setting.
        return 32;
    }

    public String getPassword() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getString("password", "");
    }

    public int getScreen() {
        // Read from liveScreenInfo, not system_config, because that is where saveLiveScreenInfo
        // stores it.
        return this.context.getSharedPreferences("liveScreenInfo", Context.MODE_PRIVATE).getInt("screen", 1);
    }

    public int getSpace() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getInt("space", 1);
    }

    public String getRemoteUser() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getString("remote_user", "");
    }

    public String getRemotePassword() {
        return this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).getString("remote_password", "");
    }

    public void saveLiveScreenInfo(int screen, int itemNum) {
        // screen and itemNum go into one edit, so the single commit stores both together.
        SharedPreferences.Editor editor = this.context.getSharedPreferences("liveScreenInfo", Context.MODE_PRIVATE).edit();
        editor.putInt("screen", screen);
        editor.putInt("itemNum", itemNum);
        editor.commit();
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        editor.putString("password", password);
        editor.commit();
    }

    public void setRemoteCredentials(String user, String pass) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        // User and password are written in one commit; DeviceManager.autoLogin reads them back
        // through getRemoteUser and getRemotePassword.
        editor.putString("remote_user", user);
        editor.putString("remote_password", pass);
        editor.commit();
    }

    public void clearPassword() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        // After the key is removed, getPassword falls back to its empty default.
        editor.remove("password");
        editor.commit();
    }

    public void setAutoLogin(int autoLogin) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        // DeviceManager treats 1 as on, and logoutAndClear writes 0.
        editor.putInt("auto_login", autoLogin);
        editor.commit();
    }

    public void setBufferSize(int bufferSize) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        editor.putInt("buffer", bufferSize);
        editor.commit();
    }

    public void setSpace(int space) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        editor.putInt("space", space);
        editor.commit();
    }

    public void setType(int type) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit();
        editor.putInt("type", type);
        editor.commit();
    }
}
