/*
 * Keeps one row of VOD and movie download counts and their limits: saveCounts writes it, the add
 * methods shift a count in place, and getCounts reads it back.
 */
package tv.talbetro.talbetro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tv.talbetro.talbetro.model.DownloadCounts;

/**
 * The download counts and limits of the account, kept in the single row of "download_counts".
 */
public class DownloadCountDataAccess extends DatabaseAccess {
    public DownloadCountDataAccess(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Replaces all four values with the ones the server reported.
     */
    public void saveCounts(int vodCount, int vodLimit, int movieCount, int movieLimit) {
        ContentValues values = new ContentValues();
        // The fixed id with CONFLICT_REPLACE makes each save overwrite the same row instead of
        // adding one.
        values.put("id", 1);
        values.put("vod_count", vodCount);
        values.put("vod_limit", vodLimit);
        values.put("movie_count", movieCount);
        values.put("movie_limit", movieLimit);
        database.insertWithOnConflict("download_counts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addVodCount(int delta) {
        // No WHERE clause, so it touches every row, which is the single row saveCounts made;
        // before any save it changes nothing. A negative delta lowers the count.
        database.execSQL("UPDATE download_counts SET vod_count = vod_count + ?", new Object[]{delta});
    }

    public void addMovieCount(int delta) {
        database.execSQL("UPDATE download_counts SET movie_count = movie_count + ?", new Object[]{delta});
    }

    /**
     * Null until saveCounts has run once.
     */
    public DownloadCounts getCounts() {
        Cursor cursor = database.query("download_counts", new String[]{"vod_count", "vod_limit", "movie_count", "movie_limit"},
                null, null, null, null, null);
        DownloadCounts counts = null;
        // Only the first row is read.
        if (cursor.moveToFirst()) {
            counts = new DownloadCounts(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
        }
        cursor.close();
        return counts;
    }
}
