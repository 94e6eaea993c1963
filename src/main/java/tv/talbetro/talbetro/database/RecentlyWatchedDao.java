/*
 * Keeps a per-type history of recently played items in the recently_watched table, with extra
 * key/value details per row kept in recently_watched_meta_data by the inner
 * RecentlyWatchedMetaTable. Each add method first evicts the oldest rows of its type so that at
 * most five remain after inserting, then inserts a row stamped with the current time. The VOD and
 * movie variants also store meta rows keyed by the new row id. Readers rebuild EpisodeItem objects
 * from columns 0 to 8 plus the meta map, either for one type or grouped into one list per type.
 */
package tv.talbetro.talbetro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tv.talbetro.talbetro.SectionTitles;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.Documentary;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.model.VodItem;

public class RecentlyWatchedDao extends DatabaseAccess {
    /**
     * Helper over the meta table, shared by the readers and add methods. The inner class uses the
     * outer database field.
     */
    private RecentlyWatchedMetaTable metaTable;

    public RecentlyWatchedDao(SQLiteDatabase database) {
        super(database);
        metaTable = new RecentlyWatchedMetaTable();
    }

    /**
     * Removes the item's meta rows first, then the main row. It returns how many main rows were
     * deleted, which the eviction loops use to decide whether a row counts as gone.
     */
    private int deleteItem(long id) {
        metaTable.deleteMetaByItem(id);
        return database.delete("recently_watched", "id" + " = " + id, null);
    }

    /**
     * Rows of one type, newest watched first. Each row costs one extra query to load its meta map,
     * keyed by the row id in column 0.
     */
    public ArrayList<EpisodeItem> getItemsByType(int type) {
        ArrayList<EpisodeItem> items = new ArrayList<>();
        Cursor cursor = database.query(
                "recently_watched",
                null,
                "item_type" + " = " + type,
                null,
                null,
                null,
                "item_watch_time" + " DESC");
        while (cursor.moveToNext()) {
            items.add(new EpisodeItem(
                    cursor.getLong(0), // id
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    metaTable.getMetaData(cursor.getLong(0)
                    ))
            );
        }
        cursor.close();
        return items;
    }

    /**
     * Returns one list per item type, where the list index equals the type value, padded up to the
     * number of section titles.
     */
    public ArrayList<ArrayList<EpisodeItem>> getGroupedItems() {
        ArrayList<ArrayList<EpisodeItem>> items = new ArrayList<>();
        ArrayList<EpisodeItem> rowItems = null;
        int lastType = -1;
        // Sorting by type ascending is what lets the loop start a new group whenever the type
        // changes. Within a type, rows run newest first.
        Cursor cursor = database.query(
                "recently_watched",
                null,
                null,
                null,
                null,
                null,
                "item_type" + ", " +
                        "item_watch_time" + " DESC");

        // Because the loop is driven by getCount, each moveToNext lands on a valid row.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            EpisodeItem item = new EpisodeItem(
                    cursor.getLong(0), // id
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    metaTable.getMetaData(cursor.getLong(0)
                    ));

            // Example: rows of types 0, 0 and 2 give [[a, b], [], [c]]. On reaching type 2 the
            // finished type-0 list is added, then lastType steps to 1, adds an empty list, and
            // stops at 2. This relies on types being non-negative and ascending.
            if (lastType != item.itemType) {
                if (rowItems != null) {
                    items.add(rowItems);
                }
                while (++lastType != item.itemType) { // Add empty lists between groups
                    items.add(new ArrayList<EpisodeItem>());
                }
                rowItems = new ArrayList<>();
            }
            rowItems.add(item);
        }
        if (rowItems != null) {
            items.add(rowItems); // Add remaining items
        }
        // Types after the last one present still get an empty list, up to SECTION_NAMES.length. If
        // there are already more lists than names, nothing is added.
        while (items.size() < SectionTitles.SECTION_NAMES.length) {
            items.add(new ArrayList<EpisodeItem>());
        }
        cursor.close();
        return items;
    }

    public long addChannel(Channel channel, String url) {
        // Delete oldest channels when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 0,
                null,
                null,
                null,
                "item_watch_time");
        int numOfItems = oldestRows.getCount();
        // Deletes until fewer than five rows remain, which leaves room for the insert. With six
        // rows the two oldest go, and the new row brings the count back to five. A delete that
        // removes nothing does not lower the count, so the loop just moves on to the next row.
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", channel.id);
        values.put("item_type", 0);
        // Live channel rows store no stop time, duration or description, and they get no meta
        // rows.
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", channel.thumbnailUrl);
        values.put("item_name", channel.name);
        values.putNull("item_description");
        values.put("item_url", url);
        values.put("item_watch_time", System.currentTimeMillis());

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("recently_watched", null, values);
    }

    /**
     * Stamps the current time on every row with this type and item id. This moves those rows to
     * the front of the newest-first reads and to the back of the eviction order. Returns the
     * number of rows changed.
     */
    public int updateWatchTime(int channelId, int itemType) {
        ContentValues values = new ContentValues();
        values.put("item_watch_time", System.currentTimeMillis());
        return database.update(
                "recently_watched",
                values,
                "item_type" + " = " + itemType + " AND " +
                        "item_id" + " = " + channelId,
                null);
    }

    public void deleteExpired() {
        database.beginTransaction();
        // Delete VOD items
        RecentlyWatchedMetaTable metaTable = new RecentlyWatchedMetaTable();
        // Only rows with a metaKeyVodDate entry can be returned here, and saveVodMeta is the only
        // writer of that key.
        ArrayList<Long> ids = metaTable.getExpiredIds();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("id");
        queryBuilder.append(" IN (");
        for (Long id : ids) {
            queryBuilder.append(id);
            queryBuilder.append(", ");
        }
        // The prefix "id IN (" is seven characters, so anything longer means at least one id was
        // appended and the trailing ", " is cut. For example, ids 4 and 9 give "id IN (4, 9)".
        // With no ids the clause stays "id IN ()".
        if (queryBuilder.length() > 7) { // Has at least 1 id item
            queryBuilder.setLength(queryBuilder.length() - ", ".length());
        }
        queryBuilder.append(")");
        database.delete("recently_watched", queryBuilder.toString(), null);
        // The meta rows for the same ids are removed inside the same transaction as the main rows.
        metaTable.deleteMetaForIds(ids);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Same five-row eviction as addChannel, applied to type 1 rows.
     */
    public long addVod(VodItem item) {
        // Delete oldest VOD items when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 1,
                null,
                null,
                null,
                "item_watch_time");
        int numOfItems = oldestRows.getCount();
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", item.id);
        values.put("item_type", 1);
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", item.thumbnailUrl);
        values.put("item_name", item.name);
        values.put("item_description", item.description);
        values.put("item_url", item.url);
        values.put("item_watch_time", System.currentTimeMillis());

        long rowId = database.insert("recently_watched", null, values);
        // The meta rows are keyed by the row id just returned by insert.
        metaTable.saveVodMeta(item, rowId);
        return rowId;
    }

    /**
     * Same eviction for type 2. The movie's extra fields go to the meta table under the new row
     * id.
     */
    public long addMovie(Movie2 movie) {
        // Delete oldest movies when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 2,
                null,
                null,
                null,
                "item_watch_time");

        int numOfItems = oldestRows.getCount();
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", movie.id);
        values.put("item_type", 2);
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", movie.thumbnailUrl);
        values.put("item_name", movie.name);
        values.put("item_description", movie.description);
        values.put("item_url", movie.url);
        values.put("item_watch_time", System.currentTimeMillis());

        long rowId = database.insert("recently_watched", null, values);
        metaTable.saveMovieMeta(movie, rowId);
        return rowId;
    }

    /**
     * Type 3 rows get the same five-row cap but no meta rows, so readers get an empty meta map for
     * them.
     */
    public long addTypeThree(Documentary documentary) {
        // Delete oldest items of this type when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 3,
                null,
                null,
                null,
                "item_watch_time");

        int numOfItems = oldestRows.getCount();
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", documentary.id);
        values.put("item_type", 3);
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", documentary.thumbnailUrl);
        values.put("item_name", documentary.name);
        values.put("item_description", documentary.description);
        values.put("item_url", documentary.url);
        values.put("item_watch_time", System.currentTimeMillis());

        long rowId = database.insert("recently_watched", null, values);
        return rowId;
    }

    /**
     * Type 4 rows follow the same cap-then-insert steps, again without meta rows.
     */
    public long addTypeFour(Song song) {
        // Delete oldest items of this type when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 4,
                null,
                null,
                null,
                "item_watch_time");

        int numOfItems = oldestRows.getCount();
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", song.id);
        values.put("item_type", 4);
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", song.thumbnailUrl);
        values.put("item_name", song.name);
        values.put("item_description", song.description);
        values.put("item_url", song.url);
        values.put("item_watch_time", System.currentTimeMillis());

        long rowId = database.insert("recently_watched", null, values);
        return rowId;
    }

    /**
     * Type 5 rows follow the same cap-then-insert steps, again without meta rows.
     */
    public long addTypeFive(RadioChannel radioChannel) {
        // Delete oldest items of this type when there are too many
        Cursor oldestRows = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_type" + " = " + 5,
                null,
                null,
                null,
                "item_watch_time");

        int numOfItems = oldestRows.getCount();
        while (numOfItems >= 5) {
            oldestRows.moveToNext();
            if (deleteItem(oldestRows.getLong(0)) != 0) {
                numOfItems--;
            }
        }
        oldestRows.close();

        ContentValues values = new ContentValues();
        values.put("item_id", radioChannel.id);
        values.put("item_type", 5);
        values.putNull("item_stop_time");
        values.putNull("item_duration");
        values.put("thumbnail_url", radioChannel.thumbnailUrl);
        values.put("item_name", radioChannel.name);
        values.put("item_description", radioChannel.description);
        values.put("item_url", radioChannel.url);
        values.put("item_watch_time", System.currentTimeMillis());

        long rowId = database.insert("recently_watched", null, values);
        return rowId;
    }

    /**
     * The position is always written, but the duration only when it is positive, so a caller with
     * no known duration (0 or less) keeps the stored one. Every row with this type and item id is
     * updated, and the count is returned.
     */
    public int updateProgress(int movieId, int type, long position, long duration) {
        ContentValues values = new ContentValues();
        values.put("item_stop_time", position);
        if (duration > 0) {
            values.put("item_duration", duration);
        }
        return database.update(
                "recently_watched",
                values,
                "item_type" + " = " + type + " AND " +
                        "item_id" + " = " + movieId,
                null);
    }

    /**
     * Unlike updateProgress, this writes the duration even when it is zero or negative.
     */
    public int updateDuration(int movieId, int type, long duration) {
        ContentValues values = new ContentValues();
        values.put("item_duration", duration);
        return database.update(
                "recently_watched",
                values,
                "item_type" + " = " + type + " AND " +
                        "item_id" + " = " + movieId,
                null);
    }

    /**
     * Returns the row id of the most recently watched row for this item and type, or -1 when there
     * is none.
     */
    public long findItemId(int itemId, int type) {
        Cursor cursor = database.query(
                "recently_watched",
                new String[]{"id"},
                "item_id" + " = " + itemId + " AND " +
                        "item_type" + " = " + type,
                null, null, null, "item_watch_time" + " DESC",
                "1");
        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the newest row of the type with its meta map, or null when the type has no rows.
     */
    public EpisodeItem getLatestItem(int type) {
        Cursor cursor = database.query(
                "recently_watched",
                null,
                "item_type" + " = " + type,
                null,
                null,
                null,
                "item_watch_time" + " DESC",
                "1");
        EpisodeItem item = null;
        if (cursor.moveToNext()) {
            item = new EpisodeItem(
                    cursor.getLong(0), // id
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    metaTable.getMetaData(cursor.getLong(0))
            );
        }
        cursor.close();
        return item;
    }

    public void deleteByItem(long itemId, int type) {
        // Only the newest matching row is chosen, so older rows for the same item and type stay.
        Cursor cursor = database.query("recently_watched",
                null,
                "item_id" + " = " + itemId + " AND " +
                        "item_type" + " = " + type,
                null,
                null,
                null,
                "item_watch_time" + " DESC",
                "1"
        );
        long id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        // If nothing matched, id is still -1 and both deletes target id -1.
        database.delete("recently_watched",
                "id" + " = " + id,
                null
        );
        // Delete meta data
        RecentlyWatchedMetaTable metaTable = new RecentlyWatchedMetaTable();
        metaTable.deleteMetaByItem(id);
    }

    public void clearAll() {
        // Empties the main table; the meta table is emptied separately just below.
        database.delete("recently_watched", null, null);
        // Delete meta data
        RecentlyWatchedMetaTable metaTable = new RecentlyWatchedMetaTable();
        metaTable.clearMeta();
    }

    class RecentlyWatchedMetaTable {
        /**
         * Builds a key-to-value map from every meta row of the item. A repeated key keeps the last
         * value read, and an item with no meta rows gets an empty map.
         */
        private HashMap<String, String> getMetaData(long itemId) {
            Cursor cursor = database.query("recently_watched_meta_data",
                    new String[]{
                            "meta_key",
                            "meta_data"
                    },
                    "item_id" + " = " + itemId,
                    null, null, null, null);
            HashMap<String, String> metaData = new HashMap<>();
            while (cursor.moveToNext()) {
                metaData.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
            return metaData;
        }

        private void saveVodMeta(VodItem item, long itemId) {
            // All meta rows for one VOD item are written in a single transaction.
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyVodChannelId");
            values.put("meta_data", item.channelId);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyVodDate");
            values.put("meta_data", item.date);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyVodTime");
            values.put("meta_data", item.time);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyVODDashMedia");
            values.put("meta_data", item.dashMedia);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyVODDownloadAllowed");
            values.put("meta_data", item.downloadAllowed);
            database.insert("recently_watched_meta_data", null, values);

            // License URLs are stored only for DASH media, so a non-DASH item gets five meta rows
            // and a DASH item seven.
            if (item.dashMedia) {
                values.clear();
                values.put("item_id", itemId);
                values.put("meta_key", "metaKeyVODLicenseUrl");
                values.put("meta_data", item.licenseUrl);
                database.insert("recently_watched_meta_data", null, values);
                values.clear();
                values.put("item_id", itemId);
                values.put("meta_key", "metaKeyVODLicenseKeyUrl");
                values.put("meta_data", item.licenseKeyUrl);
                database.insert("recently_watched_meta_data", null, values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }

        private ArrayList<Long> getExpiredIds() {
            ArrayList<Long> ids = new ArrayList<>();
            // Month names are parsed in the device's default locale, so a stored date whose month
            // name uses another locale fails to parse.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            long currentTime = System.currentTimeMillis();
            Cursor cursor = database.query("recently_watched_meta_data",
                    new String[]{
                            "item_id",
                            "meta_data"
                    },
                    "meta_key" + " = ?",
                    new String[]{"metaKeyVodDate"},
                    null, null, null);
            while (cursor.moveToNext()) {
                Date date;
                try {
                    date = dateFormat.parse(cursor.getString(1));
                    // A parsed date has no time of day, so an item expires once more than a week
                    // has passed since the start of that day. An unparsable date is only logged,
                    // and the item is kept.
                    if (currentTime - date.getTime() > DateUtils.WEEK_IN_MILLIS) {
                        ids.add(cursor.getLong(0));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            return ids;
        }

        /**
         * Four meta rows per movie, written in one transaction and keyed by the new row id.
         */
        private void saveMovieMeta(Movie2 movie, long itemId) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyMovieLanguageId");
            values.put("meta_data", movie.languageId);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyMoiveGenreId");
            values.put("meta_data", movie.genreId);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyMoviePosterUrl");
            values.put("meta_data", movie.posterUrl);
            database.insert("recently_watched_meta_data", null, values);
            values.clear();

            values.put("item_id", itemId);
            values.put("meta_key", "metaKeyMovieDownloadAllowed");
            values.put("meta_data", movie.downloadAllowed);
            database.insert("recently_watched_meta_data", null, values);

            database.setTransactionSuccessful();
            database.endTransaction();
        }

        private void deleteMetaByItem(long itemId) {
            database.delete("recently_watched_meta_data",
                    "item_id" + " = " + itemId,
                    null
            );
        }

        /**
         * "item_id IN (" is twelve characters, so a longer builder holds at least one id, and the
         * trailing separator is trimmed. For example, ids 4 and 9 give "item_id IN (4, 9)".
         */
        private void deleteMetaForIds(ArrayList<Long> ids) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("item_id");
            queryBuilder.append(" IN (");
            for (Long id : ids) {
                queryBuilder.append(id);
                queryBuilder.append(", ");
            }
            if (queryBuilder.length() > 12) { // Has at least 1 id item
                queryBuilder.setLength(queryBuilder.length() - 2);
            }
            queryBuilder.append(")");
            database.delete("recently_watched_meta_data", queryBuilder.toString(), null);
        }

        private void clearMeta() {
            // Delete meta data
            database.delete("recently_watched_meta_data", null, null);
        }
    }
}
