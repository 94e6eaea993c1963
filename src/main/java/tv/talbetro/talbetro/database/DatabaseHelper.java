/*
 * Declares the schema of the local store at version 1: recently watched items and their metadata,
 * messages and their status, server sync of downloads, the downloads themselves, and the download
 * counters. onCreate runs only when the database file is first created; an existing file at the
 * same version keeps its tables as they are.
 */
package tv.talbetro.talbetro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates its tables. Column order matters: the DAOs read rows by
 * position.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // A null cursor factory gives the default cursor; SQLiteOpenHelper compares version 1 with
        // the file's stored version to choose between onCreate and onUpgrade.
        super(context, "talbetro.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recently_watched (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER,"
                + " item_type INTEGER, item_stop_time INTEGER, item_duration INTEGER, thumbnail_url TEXT,"
                + " item_name TEXT, item_description TEXT, item_url TEXT, item_watch_time INTEGER)");
        db.execSQL("CREATE TABLE recently_watched_meta_data (item_id INTEGER, meta_key TEXT, meta_data TEXT)");
        db.execSQL("CREATE TABLE messaging (id INTEGER PRIMARY KEY, type INTEGER, title TEXT, message TEXT,"
                + " received_time INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE message_status (id INTEGER PRIMARY KEY, status INTEGER)");
        db.execSQL("CREATE TABLE download_server_sync (server_id INTEGER PRIMARY KEY, download_id INTEGER,"
                + " download_status INTEGER)");
        // DownloadDataAccess reads these columns by index, 0 for id through 19 for download_time,
        // so inserting or reordering a column shifts every index after it.
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, type INTEGER,"
                + " title TEXT, description TEXT, image_url TEXT, media_url TEXT, license_url TEXT, request_url TEXT,"
                + " duration INTEGER, status INTEGER, server_id INTEGER, size INTEGER, video_url TEXT,"
                + " online_license_url TEXT, online_token_url TEXT, metadata TEXT, download_id INTEGER,"
                + " local_path TEXT, download_time INTEGER)");
        db.execSQL("CREATE TABLE download_counts (id INTEGER PRIMARY KEY, vod_count INTEGER, vod_limit INTEGER,"
                + " movie_count INTEGER, movie_limit INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
