/*
 * Stores playlist titles in a playlists table of the shared mp3db SQLite file and reads them back
 * as Playlist objects. The insert and read methods first run createTableIfNotExists on the handle
 * they opened, because onCreate fires only for whichever helper first creates the file, and
 * another helper may have created it without this table. Ids come from an AUTOINCREMENT key, so
 * stored ids start at 1 and -1 can mean not found.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivenor.mp3_website_scanner_alarm.model.Playlist;

import java.util.ArrayList;

public class PlaylistSqlHelper extends SQLiteOpenHelper{
	
	Context context;
	
	private static final String DATABASE_NAME = "mp3db";
	private static final int DATABASE_VERSION = 1;
	
	public PlaylistSqlHelper(Context context) { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableIfNotExists(db);
	}  
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		// Dropping before recreating means every stored playlist is lost when the version number
		// rises.
		db.execSQL("DROP TABLE IF EXISTS playlists");
		this.onCreate(db);
	}

	public void insertPlaylist(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		this.createTableIfNotExists(db);
		String insert = "INSERT INTO playlists (title) VALUES (?)";
		// String.valueOf turns a null name into the text "null", so a row is still stored with
		// that title.
		db.execSQL(insert, new Object[]{String.valueOf(name)});
		db.close();
	}
	
	public ArrayList<Playlist>getPlaylists(){
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		SQLiteDatabase db = this.getReadableDatabase();
		this.createTableIfNotExists(db);

		Cursor c = db.query("playlists",
				 new String[] {"id","title"},
				 "", //WHERE field = value or fields
				 null, //Arguments for above
				 null, //for grouping
				 null, //having
				 null);//ordering
		// An empty table skips the loop and returns an empty list.
		while (c.moveToNext()) {
			Playlist playlist = new Playlist(c.getString(1));
			// Column 0 is id and column 1 is title, following the projection order.
			playlist.setId(c.getInt(0));
			playlists.add(playlist);
		}
		c.close();
		return playlists;
	}
	
	public Playlist getPlayListById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		this.createTableIfNotExists(db);
		String[] fieldNames = new String[]{"id", "title"};
		// The int id is written straight into the WHERE text as digits, e.g. 7 gives "id = 7".
		Cursor c = db.query("playlists", fieldNames,//Table: 	
				"id = " + id, //Where clause
				null, //args for where clause
				null, //group by
				null, //Having filter
				null, //Order by
				null);//Limit
		// With no row for the id, moveToFirst returns false and the getString below throws, so
		// callers must pass an existing id.
		c.moveToFirst();
		Playlist playlist = new Playlist(c.getString(1)); //row data for title.
		db.close();
		return playlist;
	}

	public boolean voicePlaylistExists(){
		// AUTOINCREMENT ids start at 1, so a found title gives a positive id and a miss gives -1.
		return this.getPlaylistIdByTitle("My Voice Recordings") > 0;
	}
	public int getPlaylistIdByTitle(String title){
		String sqlWhere = "title = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		createTableIfNotExists(db);

		String[] fieldNames = new String[]{"id"};
		Cursor c = db.query("playlists", fieldNames,//Table:
				sqlWhere, //Where clause
				new String[]{String.valueOf(title)}, //args for where clause
				null, //group by
				null, //Having filter
				null, //Order by
				null);//Limit
		// Stays -1 when no row has the title; with duplicate titles the first row the cursor
		// yields supplies the id.
		int playlistId = -1;
		if(c.getCount() > 0) {
			c.moveToFirst();
			playlistId = c.getInt(0);
		}
		return playlistId;
	}

	public void deletePlaylist(int id){
		String sql = "DELETE FROM playlists WHERE id = " + id;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}

	public void createTableIfNotExists(SQLiteDatabase db) {
		// IF NOT EXISTS lets every method rerun this without error once the table is there.
		final String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS playlists ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT  "
			+ ")";
		db.execSQL(CREATE_PLAYLIST_TABLE);
	} 
	
}
