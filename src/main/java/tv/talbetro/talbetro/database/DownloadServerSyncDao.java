/*
 * Stores one status row per server and download in the download_server_sync table, finds a row
 * whose server is absent from a given id list, and deletes rows by server and status. Saving uses
 * replace-on-conflict, so a row that clashes with an existing key overwrites it.
 */
package tv.talbetro.talbetro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import tv.talbetro.talbetro.model.DownloadItem2;

public class DownloadServerSyncDao extends DatabaseAccess {
    public DownloadServerSyncDao(SQLiteDatabase database) {
        super(database);
    }

    /**
     * A negative server id throws, while zero is only logged as suspicious and the row is still
     * written.
     */
    public void saveDownloadStatus(long serverId, long downloadId, int downloadStatus) {
        if (serverId < 0) {
            throw new IllegalStateException("Server ID not initialized");
        }
        if (serverId == 0) {
            Log.d("DownloadServerSync", "Download server ID is 0. Might not have been initialized");
        }
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("download_id", downloadId);
        values.put("download_status", downloadStatus);
        database.insertWithOnConflict("download_server_sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public DownloadItem2 findServerNotIn(String ids) {
        // The ids string is spliced in as a comma-separated list, so "3, 7" gives server_id NOT IN
        // (3, 7). The limit of 1 returns one such row, or null when every row's server is listed.
        Cursor cursor = database.query("download_server_sync", null,
                "server_id" + " NOT IN (" + ids + ")",
                null, null, null, null, "1");
        DownloadItem2 itemStatus = null;
        if (cursor.moveToNext()) {
            itemStatus = new DownloadItem2(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getInt(2)
            );
        }
        cursor.close();
        return itemStatus;
    }

    public void deleteSync(long serverItemId, int status) {
        // Both server id and status must match, so a row whose status changed since it was read is
        // kept.
        int rows = database.delete("download_server_sync",
                "server_id" + " = ? AND " +
                        "download_status" + " = ?",
                new String[]{"" + serverItemId, "" + status});
        Log.d("DownloadServerSync", "deleted: " + rows);
    }
}
