/*
 * Keeps the scanned website urls in a urls table of the shared mp3db file and maps its rows to Url
 * objects. Each row holds optional login details, artist and collection names, and update-check
 * settings. insertUrl adds rows with the update-check columns left NULL; setUrlToCheckForUpdates
 * later fills check_for_updates, day_csv and the interval for one row by id. Lookups read all nine
 * columns in a fixed order and copy them into Url setters. The execSQL writes leave the handle
 * open, while setUrlToCheckForUpdates and getUrlList close it after use.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivenor.mp3_website_scanner_alarm.model.Url;

import java.util.ArrayList;

/**
 * Uses the same "mp3db" file as the playlist and alarm helpers. onCreate runs on its own only
 * when this helper is the first to create that file, so the constructor runs it too.
 */
public class UrlSqlHelper extends SQLiteOpenHelper {
	private final static String TAG = UrlSqlHelper.class.getName();
	private static final String DATABASE_NAME = "mp3db"; 
	private static final int DATABASE_VERSION = 1;

	public UrlSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Another helper may have created the file first, without this table.
		onCreate(getWritableDatabase());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets the constructor rerun this on every construction without failing once
		// the table exists.
		final String CREATE_URL_TABLE =  "CREATE TABLE IF NOT EXISTS urls ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "url TEXT ,"
			+ "username TEXT ,"
			+ "password TEXT ,"
			+ "check_for_updates INTEGER ,"
			+ "check_for_updates_interval_minutes INTEGER,"
			+ "artist_name TEXT ,"
			+ "collection_name TEXT, "
			+ "day_csv TEXT "
			+ ")";
		db.execSQL(CREATE_URL_TABLE);

	}  
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops urls with all its rows before recreating it, so stored urls and their settings are
		// lost on a version increase.
		db.execSQL("DROP TABLE IF EXISTS urls");
		this.onCreate(db);
	}
	public boolean insertUrl(String url, String userName, String password, String artistName, String collectionName) {
		String sql = "INSERT INTO urls (url, username, password, artist_name, collection_name)";
		sql = sql+ " VALUES(?, ?, ?, ?, ?)";
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null url, userName or password into the text "null", while a null
		// artistName or collectionName is bound as SQL NULL.
		db.execSQL(sql, new Object[]{String.valueOf(url), String.valueOf(userName), String.valueOf(password),
				artistName, collectionName}); //command to send our SQL query
		// Always returns true; a failing statement instead surfaces as an exception from execSQL.
		return true;
	}
	public boolean deleteUrl(int id) {
		// The int id renders as digits, e.g. 12 gives DELETE FROM urls WHERE id = 12; an unknown
		// id deletes nothing and true is still returned.
		String sql  = "DELETE FROM urls WHERE id = " + id;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql); //command to send our SQL query
		return true;
	}
	public int getUrlCount() {
		// Counts by loading every row into Url objects, so it costs a full read of the table and
		// closes the handle that getUrlList opens.
		return getUrlList().size();
	}
	
	public Url getUrlObjByUrl(String strUrl) { 
		//select url from urls where url = ?
		Url url = null;
		SQLiteDatabase db = this.getWritableDatabase();
		String urlSql = " url = ? ";
		String[] urlFields = new String[]{"id", "url", "username", "password", "check_for_updates","check_for_updates_interval_minutes", "artist_name", "collection_name", "day_csv"};
		Cursor c = db.query("urls", 
						urlFields,//Table: 	
				urlSql, //Where clause
				new String[]{String.valueOf(strUrl)}, //args for where clause
				null, //group by
				null, //Having filter
				null, //Order by
				null);//Limit
		// The query already filters by url; the loop then takes the first row whose text equals
		// strUrl exactly and stops with break.
		if(c.getCount() > 0) { 
			while (c.moveToNext()) { 
				String urlStr = c.getString(1);
				if(urlStr.equals(strUrl)) {
					int id = c.getInt(0);
					String userName = c.getString(2);
					String password = c.getString(3);
					int checkForUpdates = c.getInt(4);
					int checkForUpdatesIntervalMinutes = c.getInt(5);
					String artistName = c.getString(6);
					String collectionName = c.getString(7);
					String dayCsv = c.getString(8);
					url = new Url(id, strUrl);
					url.setUserName(userName);
					url.setPassword(password);
					url.setCheckForUpdates(checkForUpdates);
					url.setCheckForUpdatesIntervalMinutes(checkForUpdatesIntervalMinutes);
					url.setArtistName(artistName);
					url.setCollectionName(collectionName);
					url.setDayCsv(dayCsv);
					break;
				}
			}
		}
		// Stays null when no row carries strUrl.
		return url;
	}

	/**
	 * Only the row whose id equals url.getId() changes, and its other columns keep their values.
	 */
	public void setUrlToCheckForUpdates(Url url, int checkForUpdatesVal, String dayCsv, int minutesCheckInterval) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("check_for_updates", checkForUpdatesVal);
		contentValues.put("day_csv", dayCsv);
		contentValues.put("check_for_updates_interval_minutes", minutesCheckInterval);
		String whereClause = "id=" + url.getId();
		
		// update returns the number of rows changed, not an id: 1 when the id exists and 0 when it
		// does not, since id is the primary key.
		int idUpdated = db.update("urls", contentValues, whereClause, null);
		
		Log.d(TAG, "ID LAST UPDATED in setUrlToCheckForUpdates ID: " + idUpdated);
		db.close();
	}

	public ArrayList<Url> getUrlList() {
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Url> urlList = new ArrayList<Url>();
		String[] OneUrlFields = new String[]{"id", "url", "username", "password", "check_for_updates","check_for_updates_interval_minutes", "artist_name", "collection_name", "day_csv"};
		Cursor c = db.query("urls", 
				OneUrlFields,//Table: 	
				null, //Where clause
				null, //args for where clause
				null, //group by
				null, //Having filter
				null, //Order by
				null);//Limit
		// An empty table skips the loop and returns an empty list.
		if(c.getCount() > 0) { 
			while (c.moveToNext()) { 
				String url = c.getString(1);
				// Indices follow OneUrlFields: 0 is id, 1 url, 2 username, 3 password, 4 and 5 the
				// update-check values, 6 artist, 7 collection, 8 day_csv.
				int urlId = c.getInt(0);
				String username = c.getString(2);
				String pass = c.getString(3);
				int checkForUpdates = c.getInt(4);
				int checkForUpdatesIntervalMinutes = c.getInt(5);
				String artistName = c.getString(6);
				String collectionName = c.getString(7);
				String dayCsv = c.getString(8);
				Url urlObj = new Url(urlId, url);
				urlObj.setPassword(pass);
				urlObj.setUserName(username);
				urlObj.setCheckForUpdates(checkForUpdates);
				urlObj.setCheckForUpdatesIntervalMinutes(checkForUpdatesIntervalMinutes);
				urlObj.setArtistName(artistName);
				urlObj.setCollectionName(collectionName);
				urlObj.setDayCsv(dayCsv);
				urlList.add(urlObj);
			}
		}
		db.close();
		return urlList;
	}
	
}
