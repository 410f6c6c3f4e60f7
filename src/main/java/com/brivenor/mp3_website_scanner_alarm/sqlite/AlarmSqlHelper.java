/*
 * Stores alarms in the alarms table of the shared mp3db SQLite file. Each row ties an mp3 id and
 * filename to a trigger time in milliseconds, with an active flag. The table is created by the
 * constructor rather than onCreate, and again before each read, so it exists whichever helper
 * first opened the file. Each method that touches the table opens the database, runs one statement
 * or query and closes it again.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivenor.mp3_website_scanner_alarm.model.Alarm;

import java.util.ArrayList;

public class  AlarmSqlHelper extends SQLiteOpenHelper {



    private Context context;

    private static final String TAG = AlarmSqlHelper.class.getName();
    public AlarmSqlHelper(Context context) {
        // Same file name and version as the other helpers, so all of them share one database;
        // onCreate and onUpgrade stay empty and the next line builds the table.
        super(context, "mp3db", null, 1);
        createTableIfNotExists();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {



    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createTableIfNotExists (  )
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // IF NOT EXISTS makes repeat calls from the constructor and getCurrentAlarms no-ops once
        // the table exists.
        String sql = "CREATE TABLE IF NOT EXISTS  alarms  (id  INTEGER PRIMARY KEY AUTOINCREMENT,mp3_id INTEGER, millis INTEGER,filename TEXT,active INTEGER )";
        Log.d(TAG, "CREATE SQL : " + sql);

        db.execSQL(sql);
        db.close();

    }


    public void insertAlarm (Alarm alarmObj) {
        int mp3_id = alarmObj.getMp3Id();
        long millis = alarmObj.getAlarmTimeMilli();
        String filename = alarmObj.getFileName();
        SQLiteDatabase db = this.getWritableDatabase();
        // active is always set to 1 here; mp3_id and millis are concatenated as numbers, and
        // filename is bound as the only parameter.
        String sql = "INSERT INTO alarms ( mp3_id,  millis, filename, active) VALUES ("+mp3_id+","+millis+", ?, 1)";
        Log.d(TAG, "INS ALARM SQL : " + sql);
        db.execSQL(sql, new Object[]{String.valueOf(filename)});
        db.close();
    }

    public void deleteByMp3Id( int mp3_id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every alarm row for this mp3, however many match.
        String sql = "DELETE FROM alarms WHERE mp3_id = " + mp3_id;
        Log.d(TAG, "SERVICE MP3 STARTED DELETE BY ID SQL: " + sql);
        db.execSQL(sql);
        db.close();
    }

    public ArrayList <Alarm> getCurrentAlarms ( ) {

        this.createTableIfNotExists();
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList <Alarm> alarms = new ArrayList<>();

        String columns[] = { "id", "mp3_id", "millis",  "active", "filename" };
        String where = "";
        // Reads all rows, active or not, in no fixed order; indexes below follow the columns
        // array, e.g. 2 is millis and 4 is filename.
        Cursor cursor = db.query("alarms", columns, where, null, null, null, null);
        while (cursor.moveToNext()) {
            int mp3Id = cursor.getInt(1);
            String name = cursor.getString(4);
            long millis = cursor.getLong(2);
            Alarm alarm = new Alarm(mp3Id);
            alarm.setFileName(name);
            alarm.setAlarmTimeMilli(millis);
            alarms.add(alarm);
        }
        cursor.close();
        db.close();
        return alarms;

    }



}
