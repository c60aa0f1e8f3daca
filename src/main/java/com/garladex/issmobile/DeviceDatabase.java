/*
 * Stores devices, their channels, favorite groups and alarms in SQLite through one writable
 * connection, opened in the constructor and kept until close. Device rows live in deviceinfo, with
 * per-channel rows in channelinfo keyed by DeviceId. Favorites live in favorite, with entries in
 * favoriteinfo keyed by FavoriteID. Alarms live in alarminfo, with per-device unread and total
 * counters in alarmnumber. Writers keep related tables in step: adds insert the parent and then
 * its children under the new row id, deletes remove the children too, and a device update replaces
 * its channels wholesale. Loaders append into lists the caller passes in and never clear them.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garladex.issmobile.alarm.AlarmRecord;
import com.garladex.issmobile.liveplay.ChannelRecord;
import com.garladex.issmobile.liveplay.FavoriteGroup;

import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase {
	private SQLiteDatabase database;
	private DeviceDbHelper dbHelper;
	
	public DeviceDatabase(Context context){
		dbHelper = new DeviceDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Inserts the device row, fetches the row id it was given, and then writes one channelinfo row
	 * per channel item under that id. Returns the new id, or -1 if it could not be read.
	 */
	public int addDevice(DeviceInfo dInfo)
	{
		database.execSQL("insert into deviceinfo(name,regtype,address,port,username,password,channelnum,streamport,qrcodeid,alarmflag,alarmid,notifyid) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{					
					dInfo.nickname,dInfo.regtype,dInfo.address,dInfo.port,
					dInfo.username,dInfo.password,dInfo.channelnum,dInfo.stream_port,
					dInfo.qrcode_id,dInfo.alarm_flag,dInfo.alarm_id,dInfo.notify_id});		
		
		//查询最新插入设备记录的 ID
		int new_deviceID=-1;		
		// last_insert_rowid() belongs to the connection, not the table, so each row of this query
		// carries the same value. The table holds at least the row just inserted, so reading the
		// first row is enough.
		Cursor idCursor = database.rawQuery("select last_insert_rowid() from deviceinfo",null);
		if(idCursor.moveToFirst())
		{
			new_deviceID = idCursor.getInt(0);
		}
		idCursor.close();
		
		//将最新的设备记录的各通道数据插入 channelinfo 表
		for(DeviceItemInfo item : dInfo.getDeviceItemInfoVector())
		{
			// A positional insert, whose values follow the column order DeviceId, ChannelNO,
			// IsLive.
			database.execSQL("insert into channelinfo values(?,?,?)",new Object[]{new_deviceID,item.getChannelNo(),item.getIsLive()});
		}
		return new_deviceID;
	}
	
	/**
	 * Works like addDevice: it inserts the favorite row first, then one favoriteinfo entry per
	 * channel under the new id, and returns that id or -1.
	 */
	public int addFavorite(FavoriteGroup fGroup){
		database.execSQL("insert into favorite(FavoriteName) values(?) ",new Object[]{fGroup.getName()});
		
		int new_FavoriteID = -1;
		Cursor idCursor = database.rawQuery("select last_insert_rowid() from favorite",null);
		if(idCursor.moveToFirst())
		{
			new_FavoriteID = idCursor.getInt(0);
		}
		idCursor.close();
		
		for(ChannelRecord eInfo : fGroup.getChannels()){
			// The fourth value stored is the channel's checked number. loadFavorites later reads
			// that column back as LiveFlag.
			database.execSQL("insert into favoriteinfo values(?,?,?,?) ", new Object[]{new_FavoriteID,eInfo.getDeviceId(),eInfo.getChannelNo(),eInfo.getCheckedNumber()});
		}
		
		return new_FavoriteID;
	}
	
	/**
	 * Resets live state in both tables at once, matching the paired writes in updateLiveState.
	 */
	public void clearLiveFlags(){
		database.execSQL("update favoriteinfo set LiveFlag=0");
		database.execSQL("update channelinfo set IsLive=0");
	}
	
	public void deleteFavorite(int id)
	{
		database.execSQL("delete from favorite where id=?", new Object[] { id });
		database.execSQL("delete from favoriteinfo where FavoriteID = ?", new Object[] { id });		
	}
	
	public void updateNotifyId(int id,int notify_id)
	{
		database.execSQL("update deviceinfo set notifyid=? where id=?",new Object[]{notify_id,id});
	}
	
	/**
	 * Writes the same flag to the device's channel row and to every favorite entry for that
	 * channel, so both views agree.
	 */
	public void updateLiveState(int deviceid,int channelno,int liveflag)
	{
		database.execSQL("update channelinfo set IsLive=? where DeviceId=? and ChannelNO=?",new Object[]{liveflag,deviceid,channelno});
		database.execSQL("update favoriteinfo set LiveFlag=? where DeviceID=? and ChannelNO=?",new Object[]{liveflag,deviceid,channelno});
	}
	
	/**
	 * Stores the alarm and bumps the device's counters. For example, stored unread 3 and total 10
	 * become 4 and 11. A device with no counter row gets a new row with 1 and 1.
	 */
	public void addAlarm(int deviceid,int channelno,int time,int type,int read)
	{
		database.execSQL("insert into alarminfo (deviceid,channel,time,type,read) VALUES(?,?,?,?,?) ", new Object[]{					
			deviceid,channelno,time,type,read});
		
		boolean match_alarmnumber = false;
		int unread=0;
		int total=0;
		
		// Scans every counter row and keeps the first whose deviceid matches, then stops.
		Cursor cursor = database.rawQuery("select * from alarmnumber",null);
		while(cursor.moveToNext())
		{			
			if(cursor.getInt(cursor.getColumnIndex("deviceid"))==deviceid)
			{
				unread = cursor.getInt(cursor.getColumnIndex("unread"));
				total = cursor.getInt(cursor.getColumnIndex("total"));
				match_alarmnumber = true;
				break;
			}
		}
		cursor.close();
		
		unread++;
		total++;
		
		// The clamps apply only when a stored value was negative, or when incrementing
		// Integer.MAX_VALUE wraps it to a negative number.
		if(unread<0)
		{
			unread=0;
		}
		if(total<0)
		{
			total=0;
		}
		
		if(!match_alarmnumber)
		{
			database.execSQL("insert into alarmnumber (deviceid,unread,total) VALUES(?,?,?) ", new Object[]{					
				deviceid,unread,total});
		}
		else
		{
			database.execSQL("update alarmnumber set unread=? ,total=? where deviceid=?",new Object[]{unread,total,deviceid});
		}
	}
	
	public void updateAlarmId(int id,String alarm_id)
	{
		database.execSQL("update deviceinfo set alarmid=? where id=?",new Object[]{alarm_id,id});
	}
	
	public void loadAlarms(int deviceid,ArrayList<AlarmRecord> list)
	{
		// The id is concatenated into the query text; it is an int, so only digits or a minus sign
		// can appear.
		Cursor cursor = database.rawQuery("select * from alarminfo where deviceid="+deviceid,null);
		while(cursor.moveToNext())
		{			
			if(cursor.getInt(cursor.getColumnIndex("deviceid"))==deviceid)
			{
				AlarmRecord ar = new AlarmRecord();
				// Column 0 is taken as the alarm's own id; the other fields are looked up by
				// column name.
				ar.id = cursor.getInt(0);
				ar.channel = cursor.getInt(cursor.getColumnIndex("channel"));
				ar.time = cursor.getInt(cursor.getColumnIndex("time"));
				ar.type = cursor.getInt(cursor.getColumnIndex("type"));
				ar.readFlag = cursor.getInt(cursor.getColumnIndex("read"));
				
				list.add(ar);
			}
		}
		
		cursor.close();
	}
	
	/**
	 * Removes the device and its channel and favorite entries first. It then drops any favorite
	 * left with no entries. For example, a favorite that held only this device's channels now has
	 * zero entries and is deleted.
	 */
	public void deleteDevice(long _id) 
	{
		database.execSQL("delete from deviceinfo where id=?", new Object[] { _id });
		database.execSQL("delete from favoriteinfo where DeviceID =?", new Object[] { _id });
		database.execSQL("delete from channelinfo where DeviceId =?", new Object[] { _id });
		
		// remove empty favorites
		List<Integer> emptyFavoriteList = new ArrayList<Integer>();
		Cursor cursor = database.rawQuery("select * from favorite",null);
		while(cursor.moveToNext())
		{
			// Runs one count query per favorite; the ids are gathered first and deleted only after
			// the outer cursor is closed.
			Cursor entries = database.rawQuery("select * from favoriteinfo where FavoriteID = " + cursor.getInt(0),null);
			if(entries.getCount() == 0){
				emptyFavoriteList.add(cursor.getInt(0));
			}
			entries.close();
		}
		cursor.close();
		
		for(Integer index : emptyFavoriteList)
		{
			database.execSQL("delete from favorite where id=?", new Object[] { index });
		}
	}
	
	/**
	 * Fills the given object in place. If no row has this id, the object is left unchanged.
	 * Channel items are appended to its existing vector, so it should arrive empty to avoid
	 * duplicates.
	 */
	public void loadDevice(long _id, DeviceInfo dInfo) 
	{
		String where_sql = "select * from deviceinfo where id=" + _id;
		
		Cursor cursor = database.rawQuery(where_sql,null);
		while(cursor.moveToNext())
		{
			dInfo.setId(cursor.getInt(0));
			dInfo.setNickname(cursor.getString(cursor.getColumnIndex("name")));
			dInfo.setRegtype(cursor.getInt(cursor.getColumnIndex("regtype")));
			dInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			dInfo.setPort(cursor.getInt(cursor.getColumnIndex("port")));
			dInfo.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			dInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			dInfo.setChannelnum(cursor.getInt(cursor.getColumnIndex("channelnum")));
			dInfo.setStreamPort(cursor.getInt(cursor.getColumnIndex("streamport")));
			dInfo.setQrcodeId(cursor.getString(cursor.getColumnIndex("qrcodeid")));
			dInfo.setAlarmFlag(cursor.getInt(cursor.getColumnIndex("alarmflag")));
			dInfo.setAlarmId(cursor.getString(cursor.getColumnIndex("alarmid")));
			dInfo.setNotifyId(cursor.getInt(cursor.getColumnIndex("notifyid")));
			
			// Columns are selected in the order that the DeviceItemInfo constructor takes them:
			// device id, channel number, live flag.
			Cursor channelCursor = database.rawQuery("select channelinfo.DeviceId, channelinfo.ChannelNO, channelinfo.IsLive from channelinfo where channelinfo.DeviceId =" + dInfo.getId(),null);
			while(channelCursor.moveToNext()) {
				DeviceItemInfo itemInfo = new DeviceItemInfo(channelCursor.getInt(0),channelCursor.getInt(1),channelCursor.getInt(2));
				dInfo.getDeviceItemInfoVector().add(itemInfo);
			}
			channelCursor.close();
		}
		cursor.close();
	}
	
	/**
	 * Builds a new DeviceInfo, with its channels, for every deviceinfo row and appends each one to
	 * dList.
	 */
	public void loadAllDevices(ArrayList<DeviceInfo> dList) {
		String where_sql = "select * from deviceinfo";
		
		Cursor cursor = database.rawQuery(where_sql,null);
		while(cursor.moveToNext()) {
			DeviceInfo dInfo = new DeviceInfo();
			dInfo.setId(cursor.getInt(0));
			dInfo.setNickname(cursor.getString(cursor.getColumnIndex("name")));
			dInfo.setRegtype(cursor.getInt(cursor.getColumnIndex("regtype")));
			dInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			dInfo.setPort(cursor.getInt(cursor.getColumnIndex("port")));
			dInfo.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			dInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			dInfo.setChannelnum(cursor.getInt(cursor.getColumnIndex("channelnum")));
			dInfo.setStreamPort(cursor.getInt(cursor.getColumnIndex("streamport")));
			dInfo.setQrcodeId(cursor.getString(cursor.getColumnIndex("qrcodeid")));
			dInfo.setAlarmFlag(cursor.getInt(cursor.getColumnIndex("alarmflag")));
			dInfo.setAlarmId(cursor.getString(cursor.getColumnIndex("alarmid")));
			dInfo.setNotifyId(cursor.getInt(cursor.getColumnIndex("notifyid")));
			
			Cursor channelCursor = database.rawQuery("select channelinfo.DeviceId, channelinfo.ChannelNO, channelinfo.IsLive from channelinfo where channelinfo.DeviceId =" + dInfo.getId(),null);
			while(channelCursor.moveToNext()) {
				DeviceItemInfo itemInfo = new DeviceItemInfo(channelCursor.getInt(0),channelCursor.getInt(1),channelCursor.getInt(2));
				dInfo.getDeviceItemInfoVector().add(itemInfo);
			}
			channelCursor.close();
			
			dList.add(dInfo);
		}
		cursor.close();
	}
	
	/**
	 * Same as loadAllDevices but limited to one regtype value.
	 */
	public void loadDevicesByType(ArrayList<DeviceInfo> dList,int regtype)
	{
		String where_sql = "select * from deviceinfo where regtype=" + regtype;
		Cursor cursor = database.rawQuery(where_sql,null);
		
		while(cursor.moveToNext()) {
			DeviceInfo dInfo = new DeviceInfo();
			dInfo.setId(cursor.getInt(0));
			dInfo.setNickname(cursor.getString(cursor.getColumnIndex("name")));
			dInfo.setRegtype(cursor.getInt(cursor.getColumnIndex("regtype")));
			dInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			dInfo.setPort(cursor.getInt(cursor.getColumnIndex("port")));
			dInfo.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			dInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			dInfo.setChannelnum(cursor.getInt(cursor.getColumnIndex("channelnum")));
			dInfo.setStreamPort(cursor.getInt(cursor.getColumnIndex("streamport")));
			dInfo.setQrcodeId(cursor.getString(cursor.getColumnIndex("qrcodeid")));
			dInfo.setAlarmFlag(cursor.getInt(cursor.getColumnIndex("alarmflag")));
			dInfo.setAlarmId(cursor.getString(cursor.getColumnIndex("alarmid")));
			dInfo.setNotifyId(cursor.getInt(cursor.getColumnIndex("notifyid")));
			
			Cursor channelCursor = database.rawQuery("select channelinfo.DeviceId, channelinfo.ChannelNO, channelinfo.IsLive from channelinfo where channelinfo.DeviceId =" + dInfo.getId(),null);
			while(channelCursor.moveToNext()) {
				DeviceItemInfo itemInfo = new DeviceItemInfo(channelCursor.getInt(0),channelCursor.getInt(1),channelCursor.getInt(2));
				dInfo.getDeviceItemInfoVector().add(itemInfo);
			}
			channelCursor.close();
			
			dList.add(dInfo);
		}
		cursor.close();
	}
	
	/**
	 * Sums unread across every device's counter row; an empty table gives 0.
	 */
	public int getUnreadTotal()
	{
		int total = 0;
		
		Cursor cursor = database.rawQuery("select * from alarmnumber", null);
		
		while(cursor.moveToNext())
		{
			total += cursor.getInt(cursor.getColumnIndex("unread"));
		}
		
		cursor.close();
		
		return total;
	}
	
	public void clearAlarmFlag(int id)
	{
		database.execSQL("update deviceinfo set alarmflag=0 where id=?",new Object[]{id});
	}
	
	/**
	 * Rewrites every column of the row matching dInfo.id. It then replaces that device's channel
	 * rows: it deletes them all and inserts the current vector, so removed channels disappear.
	 */
	public void updateDevice(DeviceInfo dInfo) 
	{
		database.execSQL("update deviceinfo set name=? ,regtype=? ,address=? ,port=? ,username=? ,password=? ,channelnum=? ,streamport=? ,qrcodeid=? ,alarmflag=? ,alarmid=? ,notifyid=? where id=?", 
				new Object[] { 
				dInfo.nickname,dInfo.regtype,dInfo.address,dInfo.port,
				dInfo.username,dInfo.password,dInfo.channelnum,dInfo.stream_port,
				dInfo.qrcode_id,dInfo.alarm_flag,dInfo.alarm_id,dInfo.notify_id,
				dInfo.id} );
		
		//更新各通道数据
		//1. 删除原来的通道数据
		database.execSQL("delete from channelinfo where DeviceId =?", new Object[] { dInfo.id });
		//2. 插入新的通道数据
		for(DeviceItemInfo itemInfo : dInfo.getDeviceItemInfoVector())
		{
			database.execSQL("insert into channelinfo values(?,?,?)",new Object[]{dInfo.id,itemInfo.getChannelNo(),itemInfo.getIsLive()});
		}		
	}

	public void loadFavorites(ArrayList<FavoriteGroup> groups){
		String where_sql = "select * from favorite";
		
		Cursor cursor = database.rawQuery(where_sql,null);
		while(cursor.moveToNext()) {
			// Column 0 of favorite is taken as its id.
			FavoriteGroup favorite = new FavoriteGroup(cursor.getInt(0),cursor.getString(cursor.getColumnIndex("FavoriteName")));
			
			// The inner join drops entries whose device row no longer exists, and it supplies the
			// device name for each entry.
			Cursor infoCursor = database.rawQuery("select favoriteinfo.FavoriteID, favoriteinfo.DeviceID, favoriteinfo.ChannelNO, favoriteinfo.LiveFlag, deviceinfo.name from favoriteinfo, deviceinfo where favoriteinfo.DeviceID = deviceinfo.id and favoriteinfo.FavoriteID =" + favorite.getId(),null);
			
			while(infoCursor.moveToNext()){
				// Cursor columns are reordered so that the name (index 4) comes before the flag
				// (index 3), to match the ChannelRecord constructor.
				ChannelRecord eInfo = new ChannelRecord(infoCursor.getInt(0),infoCursor.getInt(1),infoCursor.getInt(2),infoCursor.getString(4),infoCursor.getInt(3));
				
				favorite.getChannels().add(eInfo);
			}
			infoCursor.close();
						
			groups.add(favorite);
		}
		cursor.close();
	}

	
	/**
	 * Closing twice does nothing. After closing, the other methods need a new DeviceDatabase.
	 */
	public void close() {
		if (database.isOpen()) {
			database.close();
		}
	}

	public void setAlarmFlag(int deviceid) {
		database.execSQL("update deviceinfo set alarmflag=1 where id=?",new Object[]{deviceid});
	}

	/**
	 * Returns 0 when the device has no counter row.
	 */
	public int getUnreadCount(int deviceid) {
		int unread = 0;
		
		Cursor cursor = database.rawQuery("select * from alarmnumber", null);
		
		while(cursor.moveToNext())
		{
			if(cursor.getInt(cursor.getColumnIndex("deviceid"))==deviceid)
			{
				unread = cursor.getInt(cursor.getColumnIndex("unread"));
				break;
			}
		}		
		cursor.close();
		
		return unread;
	}

	/**
	 * Marks every alarm as read and zeroes only the unread counter; total is kept.
	 */
	public void markAlarmsRead(int deviceid) {
		database.execSQL("update alarminfo set read=? where deviceid=?",new Object[]{1,deviceid});
		database.execSQL("update alarmnumber set unread=? where deviceid=?",new Object[]{0,deviceid});
	}
	
	/**
	 * Keeps the counter row but zeroes it, so the next addAlarm updates it rather than inserting a
	 * new one.
	 */
	public void deleteAlarms(int deviceid)
	{
		database.execSQL("delete from alarminfo where deviceid=?",new Object[]{deviceid});
		database.execSQL("update alarmnumber set unread=? ,total=? where deviceid=?",new Object[]{0,0,deviceid});
	}
}
