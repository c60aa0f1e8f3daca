/*
 * Creates and upgrades the SQLite file device.db at schema version 4. It holds devices, their
 * channels, favorites, favorite entries, alarm records and per-device alarm counts. onCreate
 * builds all version-4 tables in one go, while onUpgrade moves an older file forward one version
 * at a time.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DeviceDbHelper extends SQLiteOpenHelper {
    public DeviceDbHelper(Context context) {
        // Raising this number makes the framework call onUpgrade on existing files, so each new
        // version needs a matching step there.
        super(context, "device.db", null, 4);
    }
    
    @Override
    public void onCreate(SQLiteDatabase database) {
        // These statements must match the schema reached after all onUpgrade steps, since a fresh
        // install runs only onCreate.
        database.execSQL("CREATE TABLE IF NOT EXISTS deviceinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, regtype INTEGER, address TEXT, port INTEGER, username TEXT, password TEXT, channelnum INTEGER, streamport INTEGER, qrcodeid TEXT, alarmflag INTEGER, alarmid TEXT, notifyid INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS channelinfo (DeviceId INTEGER, ChannelNO INTEGER, IsLive INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, FavoriteName TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS favoriteinfo (FavoriteID INTEGER, DeviceID INTEGER, ChannelNO INTEGER, LiveFlag INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS alarminfo (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceid INTEGER, channel INTEGER, time INTEGER, type INTEGER, read INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS alarmnumber (deviceid INTEGER, unread INTEGER, total INTEGER)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each block runs when i equals its version and then bumps i, so the steps chain. From
        // version 2, the version 2 and 3 blocks run in order; from version 1, all three run.
        int i = oldVersion;
        if (i == 1) {
            // The version 1 step resets the live flags to 0 and sets every device's regtype to 0.
            database.execSQL("update favoriteinfo set LiveFlag=0");
            database.execSQL("update channelinfo set IsLive=0");
            database.execSQL("update deviceinfo set regtype=0");
            i++;
        }
        
        if (i == 2) {
            database.execSQL("ALTER table deviceinfo add streamport INTEGER default 0");
            database.execSQL("ALTER table deviceinfo add qrcodeid TEXT default 0");
            i++;
        }
        
        if (i == 3) {
            database.execSQL("ALTER table deviceinfo add alarmflag INTEGER default 0");
            database.execSQL("ALTER table deviceinfo add alarmid TEXT default ''");
            database.execSQL("ALTER table deviceinfo add notifyid INTEGER default 0");
            // IF NOT EXISTS keeps these creates harmless if the tables are already there.
            database.execSQL("CREATE TABLE IF NOT EXISTS alarminfo (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceid INTEGER, channel INTEGER, time INTEGER, type INTEGER, read INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS alarmnumber (deviceid INTEGER, unread INTEGER, total INTEGER)");
            i++;
        }
    }
}
