/*
 * Links mp3 files to playlists in the playlist_items table of the shared mp3db file, one row per
 * file per playlist with its mp3 id and playlist title. The table is created lazily by the insert
 * and read methods rather than in onCreate. Reading a playlist goes back through Mp3SqlHelper by
 * filename, so the returned Mp3 objects reflect current mp3s rows.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.PlaylistItem;

import java.util.ArrayList;

public class PlaylistItemSqlHelper extends SQLiteOpenHelper {


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mp3db";
    Context context;

    public PlaylistItemSqlHelper (Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {




    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createTableIfNotExists (SQLiteDatabase db)
    {
        // UNIQUE(filename, playlist_id) rejects the same file twice in one playlist, and the
        // INSERT then throws, so callers can test fileExistsInPlaylist first.
        String CREATE_PLAYLIST_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS playlist_items" +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, mp3_id INTEGER" +
                ",playlist_title TEXT" +
                ",playlist_id INTEGER" +
                " , UNIQUE(filename, playlist_id) " +
                " ) ";

        db.execSQL(CREATE_PLAYLIST_ITEM_TABLE);

    }

    public String insertSongToPlayList (PlaylistItem playlistItem)
    {
        String playlistTitle = playlistItem.getPlaylistTitle();
        String fileName = playlistItem.getFileName();
        int mp3Id = playlistItem.getMp3Id();
        int playlistId = playlistItem.getPlaylistId();

        // An mp3 id of -1 returns a message and writes nothing; otherwise a success string is
        // returned, while a duplicate throws from execSQL instead.
        if (mp3Id == -1) {
            return "Mp3 does not exist yet. ";
        }
        else {
            System.out.println("FILENAME TO INSERT TO PLAYLIST: " + fileName);
                // Title and filename are bound; the two ids are concatenated as numbers.
                String sql = "INSERT INTO playlist_items (playlist_title, mp3_id, playlist_id, filename) VALUES ( " +
                        "?" +
                        ", " + mp3Id + "" +
                        "," + playlistId + "" +
                        ",?" +
                        ")";
                SQLiteDatabase db = this.getWritableDatabase();
                this.createTableIfNotExists(db);
                db.execSQL(sql, new Object[]{String.valueOf(playlistTitle), String.valueOf(fileName)});
                db.close();
                return "insert success";
        }
    }

    public void deleteSongFromPlaylist (int mp3Id, int playlistId) {
        // Removes the song from this one playlist only; deleteSongFromAllPlaylists clears it from
        // all of them.
        String sql = "DELETE FROM playlist_items WHERE playlist_id = "+playlistId+" AND mp3_id = "+mp3Id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    public void deleteSongFromAllPlaylists (int mp3Id) {
        String sql = "DELETE FROM playlist_items WHERE mp3_id = "+mp3Id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    public ArrayList <Mp3> getMp3ListByPlaylistId (int id, Context context) {

        ArrayList <Mp3> mp3s = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        this.createTableIfNotExists(db);

        // This single entry is written verbatim into the SELECT, producing four columns, so
        // filename is index 3.
        String columns[] = { "id,mp3_id, playlist_id, filename" };
        String where = "playlist_id = "+id;
        Cursor c = db.query("playlist_items", columns, where, null, null, null, null);

        // Each row builds a new Mp3SqlHelper and looks up by filename; a file missing from disk or
        // from mp3s adds null, and rows come in no fixed order.
        while (c.moveToNext()) {
            String filename = c.getString(3);

            Mp3SqlHelper mp3SqlHelper = new Mp3SqlHelper(context);
            Mp3 mp3 = mp3SqlHelper.getMp3ByFileName(filename);

            mp3s.add(mp3);


        }
        c.close();
        return mp3s;
    }

    public boolean fileExistsInPlaylist(String fileName, int playlistId)
    {
        String whereStatement = "filename = ? AND playlist_id = "+playlistId;
        SQLiteDatabase db = this.getReadableDatabase();
        this.createTableIfNotExists(db);
        String columns[] = { "id" };
        System.out.println("INSERT INTO PLAYLIST CHECK WHERE STATEMENT: "+whereStatement);
        // Filename is bound and the playlist id concatenated; any count above zero means present,
        // and the unique constraint keeps it at most one.
        Cursor c = db.query("playlist_items", columns, whereStatement, new String[]{String.valueOf(fileName)}, null, null, null);
        int count = c.getCount();
        db.close();
        System.out.println("COUNT OF CHECK: "+count);
        if (count == 0)
        {
            return false;
        }
        else
        {
            return true;
        }

    }


}
