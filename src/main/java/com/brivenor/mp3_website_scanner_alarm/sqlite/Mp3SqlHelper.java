/*
 * Keeps the mp3s table of the shared mp3db file: one row per audio file, with insert date, play
 * state, flags, alias, playback offset, source URI, page url, last-played time, size and a
 * voice-recording marker. Rows are added by addFile and changed by single-column updates keyed by
 * id, while the getters rebuild Mp3 objects from a fixed column list by position. Unique indexes
 * on filename and source_uri allow one row per file and per source. Most methods open the
 * database, run their statement and close it, and several first call createTableIfNotExists so
 * they work when another helper created the file.
 */
package com.brivenor.mp3_website_scanner_alarm.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Mp3SqlHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mp3db";
    Context context;


    public Mp3SqlHelper (Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
        // Another helper may have created "mp3db" first, without this table.
        createTableIfNotExists(getWritableDatabase());
    }

    /**
     * The framework calls this only when mp3db is new and this helper is the one opening it, so
     * its schema must match createTableIfNotExists, which covers every other case.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_MP3_TABLE = "CREATE TABLE IF NOT EXISTS mp3s " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, date TEXT " +
                ",played TEXT" +
                ",snooze_flag INTEGER" +
                ",sort INTEGER" +
                ",alias TEXT" +
                ",protect_flag INTEGER" +
                ",source_uri TEXT" +
                ",seconds_in INTEGER" +
                ",url TEXT " +
                ",last_played REAL, file_length REAL, voice_recording INTEGER " +
                " " +
                " )";
        // With these indexes, inserting a filename or source_uri already present violates the
        // constraint and the INSERT in addFile throws instead of adding a row.
        String uniqueIndexFilenameSql = "CREATE UNIQUE INDEX IF NOT EXISTS unique_mp3 " + "on mp3s (filename)";
        String uniqueIndexSourceUriSql = "CREATE UNIQUE INDEX IF NOT EXISTS unique_source " + "on mp3s (source_uri)";

        db.execSQL(CREATE_MP3_TABLE);
        db.execSQL(uniqueIndexFilenameSql);
        db.execSQL(uniqueIndexSourceUriSql);





    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An upgrade discards all mp3 rows and rebuilds an empty table; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS mp3s");


        onCreate(db);

    }

    public void addFile (String filename, String sourceUri, String url, boolean voiceRecording) {
        SQLiteDatabase db = this.getWritableDatabase();
        this.createTableIfNotExists(db);
        // The date is stored as yyyy-MM-dd text, so string order equals calendar order, which
        // getMp3ListByUrl relies on when it sorts by date.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sqlInsertDateStr = dateFormat.format(new Date());
        File mp3File = new File(filename);
        // File.length returns 0 for a path that does not exist, so such a file is recorded with
        // size 0 rather than failing.
        long fileLength = mp3File.length();

        // New rows start with played as the text FALSE, snooze_flag 1, protect_flag 0 and
        // seconds_in 0, while sort and last_played stay NULL. SQLite reads the double-quoted words
        // as string literals because no column has those names. fileLength and the 1/0 voice flag
        // are concatenated, and the other four values are bound.
        String insertSql = "INSERT INTO mp3s (filename, date, played, snooze_flag, protect_flag, seconds_in, alias, source_uri, url, file_length, voice_recording) VALUES" +
                " (" +
                "?" +
                ", ?" +
                ", \"FALSE\", 1" +
                ",0,0, \"\"" +

                ",?" +
                ", ?" +
                ","+fileLength+
                ","+ (voiceRecording == true ? 1 : 0) +

                ")";

        // the source URI is stored with a trailing space
        db.execSQL(insertSql, new Object[]{filename, sqlInsertDateStr, sourceUri + " ", String.valueOf(url)});
        db.close();
    }

    public int getMp3IdByFilename (String filename) {
        String whereClause = "filename = ?";
        System.out.println("getMp3ByFileName where clause "+ whereClause );
        SQLiteDatabase db=this.getReadableDatabase();
        String columns[] = { "id" };
        Cursor c = db.query("mp3s",columns , whereClause, new String[]{String.valueOf(filename)}, null, null, null);


        // -1 means no row has this exact filename; insertSongToPlayList treats an mp3 id of -1 as
        // a file not yet stored.
        int mp3Id = -1;
        // The unique filename index allows at most one match, so only the first row is read.
        if (c.getCount() > 0) {
            c.moveToFirst();


            mp3Id =  c.getInt(0);

            db.close();


        }
        else {
            db.close();
        }

        return mp3Id;

    }

    public Mp3 getMp3ById (int mp3Id) {
        // The id is concatenated as a number; being the primary key, it matches at most one row.
        String whereClause = "id = "+mp3Id;
        System.out.println("getMp3ById where clause "+ whereClause );
        SQLiteDatabase db=this.getReadableDatabase();
        String columns[] = { "id", "filename", "date", "played", "snooze_flag", "sort", "protect_flag", "alias", "seconds_in", "url", "source_uri", "last_played", "file_length", "voice_recording" };
        Cursor c = db.query("mp3s",columns , whereClause, null, null, null, null);


        // Column 3 (played) is selected but not copied, and each flag becomes true only when the
        // stored value is exactly 1.
        Mp3 mp3Obj = new Mp3();
        if (c.getCount() > 0) {
            c.moveToFirst();


            mp3Obj.setMp3Id( c.getInt(0));
            mp3Obj.setFileName(c.getString(1));
            mp3Obj.setInsertDate(c.getString(2));
            mp3Obj.setSnoozeFlag( c.getInt(4) == 1 ? true : false);
            mp3Obj.setSort(c.getInt(5));
            mp3Obj.setProtectFlag( c.getInt(6) == 1 ? true : false);
            mp3Obj.setAlias( c.getString(7));
            mp3Obj.setSecondsIn( c.getInt(8));
            mp3Obj.setUrl(c.getString(9));
            mp3Obj.setSourceUri(c.getString(10));
            mp3Obj.setLastPlayed( c.getLong(11));
            mp3Obj.setFileLength( c.getLong(12));
            mp3Obj.setVoiceRecording( c.getInt(13) == 1 ? true: false);

        }
        else {
            // An unknown id returns null, not an empty Mp3.
            mp3Obj = null;
            db.close();
        }

        return mp3Obj;

    }
    /**
     * Removes the table with its rows; methods that call createTableIfNotExists, and the
     * constructor of a new instance, rebuild it empty.
     */
    public void drop ( )
    {
        SQLiteDatabase db=this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS mp3s");
        db.close();

    }


    public void truncate()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        // DELETE keeps AUTOINCREMENT's last used id, so rows added after this continue from the
        // old highest id rather than 1; VACUUM then shrinks the file.
        db.execSQL("DELETE FROM mp3s");
        db.execSQL("VACUUM");
        db.close();
    }

    public String getOneUnplayedFile()
    {
        SQLiteDatabase db=this.getWritableDatabase();


        // Asks for one row whose played text is FALSE; with no ORDER BY, which unplayed row comes
        // back is not fixed.
        Cursor c=db.query("mp3s", new String[]{"id", "filename", "date", "played"}, "played = ?", new String[]{"FALSE"}, null, null, null,"1");


        if (c!=null && c.moveToFirst()) {
            // Marking the row played before returning its filename makes the next call pick
            // another file; once every row is marked, the else branch is taken.
            String updSql = "UPDATE mp3s SET played = \"TRUE\" WHERE id = " + c.getInt(0);
            System.out.println("UPDATE SQL: " + updSql);
            db.execSQL(updSql);
            db.close();
            return c.getString(1);
        }
        else
        {
            return "";
        }



    }

    public void updateAlias (String alias, int mp3Id ) {

        // The alias is bound and the id concatenated; an id with no row updates nothing and raises
        // no error.
        String sql =  "UPDATE mp3s  SET alias =  ? WHERE id = "+mp3Id ;
        SQLiteDatabase db=this.getWritableDatabase();
        db.execSQL(sql, new Object[]{String.valueOf(alias)});
        db.close();
    }

    public String getAlias (String fileName )
    {
        SQLiteDatabase db=this.getReadableDatabase();
        String aliasSql = "filename = ?";
        System.out.println("WHERE ALIAS SQL: "+ aliasSql);
        String cols[] = {"alias"};
        // Matches the exact stored filename, the same key the unique index uses.
        Cursor c=db.query("mp3s", cols, aliasSql, new String[]{String.valueOf(fileName)}, null, null, null);

        // A filename with no row has no alias.
        if (!c.moveToFirst()) {
            return "";
        }
        db.close();
        return c.getString(0);
    }

    public ArrayList <Mp3> getMp3List ()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        this.createTableIfNotExists(db);


        // Getters read by position in this array: 0 id, 1 filename, 2 date, 4 snooze_flag through
        // 13 voice_recording. Inserting or reordering a name shifts every index after it.
        String columns[] = { "id", "filename", "date", "played" ,"snooze_flag", "sort","protect_flag", "alias", "seconds_in", "url", "source_uri", "last_played", "file_length", "voice_recording" };
        String where =  "";
        // AUTOINCREMENT ids only grow, so id DESC lists the most recently inserted rows first.
        String orderBy = "id DESC";
        Cursor c = db.query("mp3s", columns, where, null, null, null, orderBy);
        ArrayList <Mp3> mp3List = new ArrayList<>();
        while (c.moveToNext())
        {
            Mp3 mp3Obj = new Mp3();
            mp3Obj.setMp3Id( c.getInt(0));
            mp3Obj.setFileName(c.getString(1));
            mp3Obj.setInsertDate(c.getString(2));
            mp3Obj.setSnoozeFlag( c.getInt(4) == 1 ? true : false);
            mp3Obj.setSort(c.getInt(5));
            mp3Obj.setProtectFlag( c.getInt(6) == 1 ? true : false);
            mp3Obj.setAlias( c.getString(7));
            mp3Obj.setSecondsIn( c.getInt(8));
            mp3Obj.setUrl(c.getString(9));
            mp3Obj.setSourceUri(c.getString(10));
            mp3Obj.setLastPlayed( c.getLong(11));
            mp3Obj.setFileLength( c.getLong(12));
            mp3Obj.setVoiceRecording( c.getInt(13) == 1 ? true: false);

            mp3List.add(mp3Obj);
        }


        db.close();
        return mp3List;

    }

    public List <Mp3> getMp3ListByUrl (String url)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        this.createTableIfNotExists(db);


        // last_played is absent here, so file_length is index 11 and voice_recording 12, one lower
        // than in the other getters, and the last-played value stays unset.
        String columns[] = { "id", "filename", "date", "played" ,"snooze_flag", "sort","protect_flag", "alias", "seconds_in", "url", "source_uri", "file_length", "voice_recording" };
        // Exact match on url, newest date first; rows from the same day come in no fixed order.
        String where =  "url = ?";
        String orderBy = "date DESC";
        Cursor c = db.query("mp3s", columns, where, new String[]{String.valueOf(url)}, null, null, orderBy);
        List <Mp3> mp3List = new ArrayList<>();
        while (c.moveToNext())
        {
            Mp3 mp3Obj = new Mp3();
            mp3Obj.setMp3Id( c.getInt(0));
            mp3Obj.setFileName(c.getString(1));
            mp3Obj.setInsertDate(c.getString(2));
            mp3Obj.setSnoozeFlag( c.getInt(4) == 1 ? true : false);
            mp3Obj.setSort(c.getInt(5));
            mp3Obj.setProtectFlag( c.getInt(6) == 1 ? true : false);
            mp3Obj.setAlias( c.getString(7));
            mp3Obj.setSecondsIn( c.getInt(8));
            mp3Obj.setUrl(c.getString(9));
            mp3Obj.setSourceUri(c.getString(10));
            mp3Obj.setFileLength( c.getLong(11));
            mp3Obj.setVoiceRecording( c.getInt(12) == 1 ? true: false);

            mp3List.add(mp3Obj);
        }


        db.close();
        return mp3List;

    }

    public ArrayList<Mp3> getMp3ListByRecentlyPlayed ( ) {
        SQLiteDatabase db=this.getWritableDatabase();
        this.createTableIfNotExists(db);


        String columns[] = { "id", "filename", "date", "played" ,"snooze_flag", "sort","protect_flag", "alias", "seconds_in", "url", "source_uri", "last_played", "file_length", "voice_recording" };
        // Rows whose last_played is NULL, such as files never passed to updateLastPlayed, fail
        // this comparison and are left out.
        String where =  "last_played <> \"\"";
        // last_played holds epoch milliseconds from updateLastPlayed, so DESC puts the most
        // recently played file first.
        String orderBy = "last_played DESC";
        Cursor c = db.query("mp3s", columns, where, null, null, null, orderBy);
        ArrayList <Mp3> mp3List = new ArrayList<>();
        while (c.moveToNext())
        {
            Mp3 mp3Obj = new Mp3();
            mp3Obj.setMp3Id( c.getInt(0));
            mp3Obj.setFileName(c.getString(1));
            mp3Obj.setInsertDate(c.getString(2));
            mp3Obj.setSnoozeFlag( c.getInt(4) == 1 ? true : false);
            mp3Obj.setSort(c.getInt(5));
            mp3Obj.setProtectFlag( c.getInt(6) == 1 ? true : false);
            mp3Obj.setAlias( c.getString(7));
            mp3Obj.setSecondsIn( c.getInt(8));
            mp3Obj.setUrl(c.getString(9));
            mp3Obj.setSourceUri(c.getString(10));
            mp3Obj.setLastPlayed( c.getLong(11));
            mp3Obj.setFileLength( c.getLong(12));
            mp3Obj.setVoiceRecording( c.getInt(13) == 1 ? true: false);

            mp3List.add(mp3Obj);
        }




        db.close();
        return mp3List;
    }

    public List <Mp3> getVoiceRecordings () {
        SQLiteDatabase db=this.getWritableDatabase();
        this.createTableIfNotExists(db);


        String columns[] = { "id", "filename", "date", "played" ,"snooze_flag", "sort","protect_flag", "alias", "seconds_in", "url", "source_uri", "last_played", "file_length", "voice_recording" };
        // Only rows added with voiceRecording true store 1; with no ORDER BY the order is not
        // fixed.
        String where = "voice_recording = 1";
        String orderBy = "";
        Cursor c = db.query("mp3s", columns, where, null, null, null, orderBy);
        List <Mp3> mp3List = new ArrayList<>();
        while (c.moveToNext())
        {
            Mp3 mp3Obj = new Mp3();
            mp3Obj.setMp3Id( c.getInt(0));
            mp3Obj.setFileName(c.getString(1));
            mp3Obj.setInsertDate(c.getString(2));
            mp3Obj.setSnoozeFlag( c.getInt(4) == 1 ? true : false);
            mp3Obj.setSort(c.getInt(5));
            mp3Obj.setProtectFlag( c.getInt(6) == 1 ? true : false);
            mp3Obj.setAlias( c.getString(7));
            mp3Obj.setSecondsIn( c.getInt(8));
            mp3Obj.setUrl(c.getString(9));
            mp3Obj.setSourceUri(c.getString(10));
            mp3Obj.setLastPlayed( c.getLong(11));
            mp3Obj.setFileLength( c.getLong(12));
            mp3Obj.setVoiceRecording( c.getInt(13) == 1 ? true: false);

            mp3List.add(mp3Obj);
        }




        db.close();
        return mp3List;
    }

    public void updateLastPlayed (int mp3Id) {
        SQLiteDatabase db=this.getWritableDatabase();
        // Stores the device clock as milliseconds since the epoch in the REAL column.
        String sql = "UPDATE mp3s SET last_played = "+ (new Date().getTime())+" WHERE id = "+mp3Id;
        db.execSQL(sql);
        db.close();
    }


    public int getMp3Count ()
    {
        // Counts by loading and mapping every row, which also creates the table if missing; the
        // cost grows with table size.
        return this.getMp3List().size();
    }



    /**
     * Same schema and indexes as onCreate; IF NOT EXISTS turns repeat calls into no-ops, but it
     * never adds columns to a table that already exists.
     */
    public void createTableIfNotExists (SQLiteDatabase db)
    {
        String CREATE_MP3_TABLE = "CREATE TABLE IF NOT EXISTS mp3s " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, date TEXT " +
                ",played TEXT" +
                ",snooze_flag INTEGER" +
                ",sort INTEGER" +
                ",alias TEXT" +
                ",protect_flag INTEGER" +
                ",source_uri TEXT" +
                ",seconds_in INTEGER" +
                ",url TEXT " +
                ",last_played REAL " +
                ",file_length REAL " +
                ",voice_recording INTEGER " +
                " )";
        db.execSQL(CREATE_MP3_TABLE);

        String uniqueIndexFilenameSql = "CREATE UNIQUE INDEX IF NOT EXISTS unique_mp3 " + "on mp3s (filename)";
        String uniqueIndexSourceUriSql = "CREATE UNIQUE INDEX IF NOT EXISTS unique_source " + "on mp3s (source_uri)";

        db.execSQL(uniqueIndexFilenameSql);
        db.execSQL(uniqueIndexSourceUriSql);




    }

    public void setSnoozeFlag (int mp3Id, int snoozed )
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The value is stored as given; readers treat only 1 as snoozed, so any other number reads
        // back false.
        String sql = "UPDATE mp3s SET snooze_flag = "+snoozed+" WHERE id = "+mp3Id;
        db.execSQL(sql);
        db.close();
    }

    public void deleteFile (int fileId) {
        SQLiteDatabase db = this.getWritableDatabase();




        // Deletes only the mp3s row: playlist_items rows with this mp3_id remain until
        // deleteSongFromAllPlaylists runs, and the file on disk is untouched.
        db.delete("mp3s","id=" + fileId, null);




        db.close();
    }

    public void updateSecondsInById (int secondsIn, int mp3Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Stores the resume position as given; an id with no row changes nothing.
        String sql = "UPDATE mp3s SET seconds_in = "+secondsIn+" WHERE id = "+mp3Id;
        db.execSQL(sql);
        db.close();
    }

    public Mp3 getMp3ByFileName (String filename) {
        File filenameFile = new File(filename);

        // Checks the disk first, so a path that no longer exists yields null even when its row
        // remains.
        if (filenameFile.exists() )
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String columns[] = {"id", "filename", "date", "played", "snooze_flag", "sort", "protect_flag", "alias", "seconds_in", "url", "source_uri", "last_played", "file_length", "voice_recording" };
            String where = "filename = ?";
            Cursor c = db.query("mp3s", columns, where, new String[]{filename}, null, null, null, null);


            // A missing row also yields null, so callers cannot tell the two cases apart.
            if (c.getCount() == 0) {
                return null;
            } else {
                c.moveToFirst();
                Mp3 mp3 = new Mp3();
                mp3.setMp3Id(c.getInt(0));
                mp3.setFileName(c.getString(1));
                mp3.setInsertDate(c.getString(2));
                mp3.setSnoozeFlag(c.getInt(4) == 1 ? true : false);
                mp3.setSort(c.getInt(5));
                mp3.setProtectFlag(c.getInt(6) == 1 ? true : false);
                mp3.setAlias(c.getString(7));
                mp3.setSecondsIn(c.getInt(8));
                mp3.setUrl(c.getString(9));
                mp3.setSourceUri(c.getString(10));
                mp3.setLastPlayed(c.getLong(11));
                mp3.setFileLength(c.getLong(12));
                mp3.setVoiceRecording(c.getInt(13) == 1 ? true : false);

                db.close();
                return mp3;


            }
        }
        else
        {
            return null;
        }
    }
}
