/*
 * Stores and reads offline downloads in the downloads table. Writes go through insertDownload and
 * the narrow update and delete methods; every list read goes through query, which maps each row
 * back into a DownloadItem by column position and decodes the metadata JSON. Server sync works in
 * two steps: getServerIds reports what is held locally, and deleteNotInServerIds drops the rows
 * the server no longer lists and returns their download_id values.
 */
package tv.talbetro.talbetro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import tv.talbetro.talbetro.model.DownloadItem;

/**
 * The offline downloads in the "downloads" table, one row per DownloadItem. Status 4 means
 * finished; type 1 is a VOD item and any other type a movie.
 */
public class DownloadDataAccess extends DatabaseAccess {
    public DownloadDataAccess(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Every download not yet finished, oldest first.
     */
    public ArrayList<DownloadItem> getPendingDownloads() {
        return query("status != 4", null, "id");
    }

    /**
     * Finished VOD downloads, newest first.
     */
    public ArrayList<DownloadItem> getCompletedVods() {
        return query("status = 4 AND type = 1", null, "download_time DESC");
    }

    /**
     * Finished movie downloads, newest first.
     */
    public ArrayList<DownloadItem> getCompletedMovies() {
        return query("status = 4 AND type != 1", null, "download_time DESC");
    }

    /**
     * The download of this item and type, or null.
     */
    public DownloadItem findDownload(int itemId, int type) {
        // Ids are bound as text, and the INTEGER columns' affinity makes SQLite compare them as
        // numbers. With duplicates, "id DESC" makes the most recently inserted row win.
        ArrayList<DownloadItem> items = query("item_id = ? AND type = ?", new String[]{"" + itemId, "" + type}, "id DESC");
        return items.isEmpty() ? null : items.get(0);
    }

    public long insertDownload(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("item_id", item.id);
        values.put("type", item.type);
        values.put("title", item.title);
        values.put("description", item.description);
        values.put("image_url", item.imageUrl);
        values.put("media_url", item.mediaUrl);
        values.put("license_url", item.licenseUrl);
        values.put("request_url", item.requestUrl);
        // The item's expiryDuration is stored in the duration column; query reads it back from
        // index 9.
        values.put("duration", item.expiryDuration);
        values.put("status", item.status);
        values.put("server_id", item.serverId);
        values.put("size", item.size);
        values.put("video_url", item.videoUrl);
        values.put("online_license_url", item.onlineLicenseUrl);
        values.put("online_token_url", item.onlineTokenUrl);
        // The string map is stored as one JSON object, e.g. {"genre":"News"}; query parses it back
        // into a map of strings.
        values.put("metadata", item.metadata == null ? null : new JSONObject(item.metadata).toString());
        values.put("download_id", item.downloadId);
        values.put("local_path", item.localPath);
        values.put("download_time", item.downloadTime);
        return database.insert("downloads", null, values);
    }

    public void updateStatus(int itemId, int type, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Changes every row with this item and type, not only the latest one.
        database.update("downloads", values, "item_id = ? AND type = ?", new String[]{"" + itemId, "" + type});
    }

    public void updateDownloadTime(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("download_time", item.downloadTime);
        // Matched by download manager id, not by item, so it must run after downloadId is set.
        database.update("downloads", values, "download_id = ?", new String[]{"" + item.downloadId});
    }

    public void deleteByDownloadId(long downloadId) {
        database.delete("downloads", "download_id = ?", new String[]{"" + downloadId});
    }

    public void clear() {
        database.delete("downloads", null, null);
    }

    /**
     * The server ids of all downloads as a comma-separated list, such as "3,7,12".
     */
    public String getServerIds() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = database.query("downloads", new String[]{"server_id"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // server_id is read as text, so the result joins plain numbers; an empty table gives
            // an empty string.
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return TextUtils.join(",", ids);
    }

    /**
     * Deletes the downloads whose server id is not in the comma-separated list and returns their
     * download manager ids.
     */
    public ArrayList<Long> deleteNotInServerIds(String serverIds) {
        HashSet<String> valid = new HashSet<>();
        // Trimming accepts lists with spaces: with "3, 7" the valid set is {"3", "7"}, so a row
        // with server id 12 is deleted and its download_id returned.
        for (String id : serverIds.split(",")) {
            valid.add(id.trim());
        }
        ArrayList<Long> deleted = new ArrayList<>();
        Cursor cursor = database.query("downloads", new String[]{"id", "server_id", "download_id"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (!valid.contains(cursor.getString(1))) {
                database.delete("downloads", "id = ?", new String[]{cursor.getString(0)});
                // Index 2 is download_id in the projection above, not in the table's column order.
                deleted.add(cursor.getLong(2));
            }
        }
        cursor.close();
        return deleted;
    }

    /**
     * The item ids of all VOD downloads, finished or not.
     */
    public HashSet<Long> getMovieIds() {
        HashSet<Long> ids = new HashSet<>();
        // Filters on type 1 only, with no status condition, so unfinished downloads are included.
        Cursor cursor = database.query("downloads", new String[]{"item_id"}, "type = 1", null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private ArrayList<DownloadItem> query(String selection, String[] args, String orderBy) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        // A null projection returns all columns in table order, which the index reads below rely
        // on.
        Cursor c = database.query("downloads", null, selection, args, null, null, orderBy);
        while (c.moveToNext()) {
            HashMap<String, String> metadata = new HashMap<>();
            // Only metadata is looked up by name; every other column is read by its position in
            // DatabaseHelper's CREATE TABLE.
            String json = c.getString(c.getColumnIndex("metadata"));
            if (json != null) {
                // A parse failure is ignored, so the item still loads with whatever keys were
                // copied before it, possibly none.
                try {
                    JSONObject object = new JSONObject(json);
                    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        metadata.put(key, object.getString(key));
                    }
                } catch (JSONException ignore) {
                }
            }
            // Positions follow the table: 1 item_id, 2 type, 3 title, 4 description, 5 image_url,
            // 9 duration, 10 status, 11 server_id, 12 size; they are passed in the order 1, 3, 2,
            // 5, 4, then 6 to 15.
            DownloadItem item = new DownloadItem(c.getInt(1), c.getString(3), c.getInt(2), c.getString(5),
                    c.getString(4), c.getString(6), c.getString(7), c.getString(8), c.getLong(9), c.getInt(10),
                    c.getLong(11), c.getLong(12), c.getString(13), c.getString(14), c.getString(15), metadata);
            item.downloadId = c.getLong(17);
            // localPath and filePath both take local_path; on the next line downloadTime and
            // expiryStart both take download_time.
            item.localPath = item.filePath = c.getString(18);
            item.downloadTime = item.expiryStart = c.getLong(19);
            items.add(item);
        }
        c.close();
        return items;
    }
}
