package com.garladex.issmobile;

import android.content.Context;

/**
 * Holds the process's one DeviceDatabase. init opens it once; later calls keep it. getDeviceDatabase
 * opens it itself when init has not run yet.
 */
public class DatabaseManager {
	public static DatabaseManager instance;
	private DeviceDatabase database;

	public static synchronized DatabaseManager getInstance(){
		if(instance == null){
			instance = new DatabaseManager();
		}
		return instance;
	}

	public synchronized void init(Context context){
		if(database == null){
			database = new DeviceDatabase(context.getApplicationContext());
		}
	}

	public synchronized DeviceDatabase getDeviceDatabase(Context context){
		init(context);
		return database;
	}
}
