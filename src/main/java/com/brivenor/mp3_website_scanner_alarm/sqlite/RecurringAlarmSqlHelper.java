/*
 * Persists recurring alarm settings, each tied to a url, in a recurring_alarms table inside the
 * shared mp3db file, and rebuilds RecurringAlarm objects from those rows. Its onCreate and
 * onUpgrade do nothing, so the table exists only because the constructor and the read methods call
 * createTableIfNotExists, which opens, executes and closes its own handle. Each public method that
 * touches the table then gets a handle from getWritableDatabase, which reopens the file after an
 * earlier close. Boolean settings are kept as the integers 1 and 0.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;

import java.util.ArrayList;

public class RecurringAlarmSqlHelper extends SQLiteOpenHelper{
	public Context context; 
	public final String TABLE_NAME = "recurring_alarms";

	public RecurringAlarmSqlHelper(Context context) {
		super(context, "mp3db", null, 1);
		this.context = context;
		// Needed because onCreate is empty, and because when mp3db already exists from another
		// helper no onCreate runs at all.
		createTableIfNotExists();
	}
	public void createTableIfNotExists  (){ 
		SQLiteDatabase db = this.getWritableDatabase();
		// IF NOT EXISTS lets this run on every construction and read without failing once the
		// table exists.
		String sql = "CREATE TABLE IF NOT EXISTS  " + TABLE_NAME + " ("
				+ "id  INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "url TEXT,"
				+ "download_limit INTEGER,"
				+ "active INTEGER, "
				+ "minute INTEGER, "
				+ "hour INTEGER, "
				+ "day_str TEXT, "
				+ "snooze_minutes INTEGER, "
				+ "repeat_interval TEXT, "
				+ "alarm_type TEXT, "
				+ "repeat INTEGER "
				+ ")";
		System.out.println("CREATE SQL : " + sql);
		db.execSQL(sql);
		// After this close, the next getWritableDatabase call opens a new handle.
		db.close();
	}
	/**
	 * Empty, so a version increase leaves recurring_alarms and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	public long insertRecurringAlarm(RecurringAlarm alarmObj) { 
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();	
		values.put("url", alarmObj.getUrl());
		values.put("download_limit", alarmObj.getDownloadLimit());
		// Every inserted alarm starts active, whatever the object holds.
		values.put("active", 1);
		values.put("minute", alarmObj.getMinuteOfHour());
		values.put("hour", alarmObj.getHourOfDay());
		values.put("day_str", alarmObj.getDayName());
		values.put("snooze_minutes", alarmObj.getSnoozeTime());
		values.put("repeat_interval", alarmObj.getRepeatInterval());
		values.put("alarm_type", alarmObj.getAlarmType());
		// The boolean repeat flag is stored as 1 or 0.
		int repeatInt = alarmObj.isRepeat() ? 1 : 0;
		values.put("repeat", repeatInt);
		// insert gives the new row id, or -1 when the insert failed, and that value goes back to
		// the caller.
		long lastId = db.insert(TABLE_NAME, null, values); 	
		db.close();
		return lastId;
	}
	/**
	 * A single double-quote character, used by quoteString.
	 */
	public String q = "\"";
	/**
	 * Wraps val in double quotes and adds a comma when asked: for val abc and comma true the
	 * result is "abc", with the comma after the closing quote.
	 */
	public String quoteString(String val, boolean comma) {
		return q + val + q + (comma ? "," : "");
	}
	/**
	 * Reads the first row stored for the url. Returns that row's id, or -1 when there is none.
	 */
	public int getRecurringAlarmByUrl(String url) {
		createTableIfNotExists();
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<RecurringAlarm> alarmObjList = new ArrayList<RecurringAlarm>();
		String[] colArray = new String[] {"id", "url", "download_limit", "active", "minute", "hour", "day_str", "snooze_minutes", "repeat_interval", "alarm_type", "repeat" };
		// The url is bound as an argument, so its characters are compared as a value rather than
		// read as SQL.
		Cursor c = db.query(TABLE_NAME, colArray, "url = ?", new String[]{url}, null, null, null);
		int id = -1;
		int minute = 0;
		int hour = 0;
		String dayStr = "";
		int active = 0;
		int downloadLimitInt = 0;
		// Only id leaves this method; the other columns are read into locals for the log line.
		if (c.moveToNext()) {
			id     = c.getInt(0);
			downloadLimitInt = c.getInt(2);
			active   = c.getInt(3);
			minute   = c.getInt(4);
			hour     = c.getInt(5);
			dayStr   = c.getString(6);
			int snoozeMinutes     = c.getInt(7);
			String repeatInterval = c.getString(8);
			String alarmType = c.getString(9);
			int repeatInt = c.getInt(10);
			System.out.println("FETCHED RECURRING ALERM WITH URL :" + url + " MIN:" + minute + " HOUR: "  + hour + " ON DAY " + dayStr + " WITH A LIMIT OF " + downloadLimitInt + " ACTIVE :" + active);
		} else {
			db.close();
		}
		return id;
	}
	public ArrayList<RecurringAlarm> getCurrentRecurrringAlarms() {
		createTableIfNotExists();
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<RecurringAlarm> alarmObjList = new ArrayList<RecurringAlarm>();
		String[] colArray = new String[] {"id", "url", "download_limit", "active", "minute", "hour", "day_str", "snooze_minutes", "repeat_interval", "alarm_type", "repeat" };
		Cursor c = db.query(TABLE_NAME, colArray, "", null, null, null, null);
		int minute = 0;
		int hour = 0;
		String dayStr = "";
		int active = 0;
		String urlStr = "";
		int downloadLimitInt = 0;
		// Builds one RecurringAlarm per row; an empty table returns an empty list.
		while (c.moveToNext()) {
			// Indices follow colArray: 0 is id, 1 url, 2 download_limit, and so on up to 10 for
			// repeat.
			int id     = c.getInt(0);
			urlStr = c.getString(1);
			downloadLimitInt = c.getInt(2);
			active   = c.getInt(3);
			minute   = c.getInt(4);
			hour     = c.getInt(5);
			dayStr   = c.getString(6);
			int snoozeMinutes     = c.getInt(7);
			String repeatInterval = c.getString(8);
			String alarmType = c.getString(9);
			int repeatInt = c.getInt(10);
			System.out.println("FETCHED RECURRING ALERM WITH URL :" + urlStr + " MIN:" + minute + " HOUR: "  + hour + " ON DAY " + dayStr + " WITH A LIMIT OF " + downloadLimitInt + " ACTIVE :" + active);
			RecurringAlarm alrm = new RecurringAlarm();
			alrm.setUrl(urlStr);
				alrm.setId(id);
				alrm.setDownloadLimit(downloadLimitInt);
				alrm.setMinuteOfHour(minute);
				alrm.setHourOfDay(hour);
				alrm.setDayName(dayStr);
				alrm.setSnoozeTime(snoozeMinutes);
				alrm.setRepeatInterval (repeatInterval);
				alrm.setAlarmType(alarmType);
			// Only a stored 1 maps to true; 0 or any other integer maps to false.
			alrm.setRepeat(repeatInt == 1 ? true : false);										
			alarmObjList.add(alrm);
		}
		db.close();
		return alarmObjList;
	}
	
	public void deleteById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// id is an int, so the statement holds digits only, e.g. id 4 gives DELETE FROM
		// recurring_alarms WHERE id = 4; an unknown id deletes nothing.
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE id = " + id;
		System.out.println("RECURRING ALARM DELETE BY ID SQL: " + sql);
		db.execSQL(sql);
		db.close();
	}

}
