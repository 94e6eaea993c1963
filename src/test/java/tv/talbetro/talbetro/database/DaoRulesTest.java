/*
 * Exercises the DAO classes directly on the app's SQLite database, which is opened before each
 * test and closed after it. The tests cover recently watched lists (a cap of five per type, newest
 * first, progress and expiry), message status and unread counts, download sync states, and
 * download counts and lists. Each test builds the rows it checks through the DAO under test.
 */
package tv.talbetro.talbetro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.DownloadCounts;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.DownloadItem2;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.model.MessageStatus;
import tv.talbetro.talbetro.model.VodItem;

/** The rules of the DAOs the jobs rest on, on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
    /**
     * Shared by every DAO a test creates; set in open and closed in close.
     */
    private SQLiteDatabase db;

    @Before
    public void open() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Keeps list order, so equality checks on the result also check ordering.
     */
    private static ArrayList<String> names(ArrayList<EpisodeItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (EpisodeItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    /**
     * The date is formatted as dd-MMM-yyyy in the default locale, for example "05-Mar-2024", so a
     * test sets an item's age through the Date it passes. The 7 given here is what the metadata
     * later reads back as "7".
     */
    private static VodItem vod(int id, Date date) {
        return new VodItem(id, "vod" + id, "d", new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(date),
                "20:00", "http://v/" + id, "img", (byte) 0, 7, true, "lic", "key", true);
    }

    /** Five channels at most, newest first; a replay moves one to the front; types keep their own lists. */
    @Test
    public void recentlyWatchedKeepsTheNewestFivePerType() throws InterruptedException {
        RecentlyWatchedDao dao = new RecentlyWatchedDao(db);
        for (int i = 1; i <= 6; i++) {
            dao.addChannel(new Channel(i, "ch" + i, "news", "CY", "img", (byte) 0), "http://c/" + i);
            // The 5 ms pause gives each channel a distinct watch time, which the newest-first
            // order depends on.
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("ch6", "ch5", "ch4", "ch3", "ch2"), names(dao.getItemsByType(0)));
        // Six channels went in against a cap of five, so ch1 was dropped and its lookup gives -1.
        assertEquals(-1, dao.findItemId(1, 0));

        // Refreshing ch3's watch time moves it to the front, ahead of ch6.
        dao.updateWatchTime(3, 0);
        assertEquals("ch3", dao.getLatestItem(0).name);

        long row = dao.addVod(vod(9, new Date(System.currentTimeMillis())));
        dao.updateProgress(9, 1, 5000, 60000);
        // The second update passes a duration of 0. The checks below show the position became 7000
        // while the duration stayed 60000.
        dao.updateProgress(9, 1, 7000, 0);
        ArrayList<ArrayList<EpisodeItem>> groups = dao.getGroupedItems();
        // One group per type index: group 0 holds the five channels, group 1 the catch-up item,
        // and group 2 is empty.
        assertEquals(6, groups.size());
        assertEquals(5, groups.get(0).size());
        EpisodeItem item = groups.get(1).get(0);
        assertEquals(row, item.rowId);
        assertEquals(7000, item.position);
        assertEquals(60000, item.duration);
        assertEquals("7", item.metadata.get("metaKeyVodChannelId"));
        assertTrue(groups.get(2).isEmpty());
    }

    /** Catch-up items older than a week go with their meta data; newer ones stay. */
    @Test
    public void expiredCatchUpIsRemoved() {
        RecentlyWatchedDao dao = new RecentlyWatchedDao(db);
        // Nine days old against one dated today; only the older item is past the week limit.
        dao.addVod(vod(1, new Date(System.currentTimeMillis() - 9 * 86400000L)));
        dao.addVod(vod(2, new Date(System.currentTimeMillis())));
        dao.deleteExpired();
        assertEquals(Arrays.asList("vod2"), names(dao.getItemsByType(1)));
        // The meta row count checks that the removed item's meta rows went with it.
        assertEquals(7, android.database.DatabaseUtils.queryNumEntries(db, "recently_watched_meta_data"));
    }

    /** Unread counts status 3; a status change is kept for the server until its record is removed. */
    @Test
    public void messageStatusAndUnreadCount() {
        MessagingDao dao = new MessagingDao(db);
        dao.saveMessages(new ArrayList<>(Arrays.asList(new Message2(1, 1, "a", "x", 100, 3),
                new Message2(2, 1, "b", "y", 200, 3), new Message2(3, 2, "c", "z", 300, 4))));
        // Messages 1 and 2 have status 3 and message 3 has status 4, so the unread count is 2.
        assertEquals(2, dao.countUnread());

        dao.updateStatus(1, 4);
        // Saving message 1 again with status 3 does not undo the local change to 4, so only
        // message 2 stays unread.
        dao.saveMessages(new ArrayList<>(Arrays.asList(new Message2(1, 1, "a", "x", 100, 3))));
        assertEquals(1, dao.countUnread());

        // Status 0 hides message 2 from getMessages, which leaves messages 1 and 3, with 3 first.
        dao.updateStatus(2, 0);
        ArrayList<Message2> shown = dao.getMessages();
        assertEquals(2, shown.size());
        assertEquals(3, shown.get(0).id);

        // Excluding id 1 leaves the status record of message 2. Once that is removed, only message
        // 1's record remains: it is excluded by "1" but found with an empty exclusion list.
        MessageStatus pending = dao.findStatusNotIn("1");
        assertEquals(2, pending.id);
        assertEquals(0, pending.status);
        dao.removeMessage(pending);
        assertNull(dao.findStatusNotIn("1"));
        assertEquals(1, dao.findStatusNotIn("").id);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "messaging"));
    }

    /** Download states wait for the server; a record goes only with its own state. */
    @Test
    public void pendingDownloadStatesAreFoundAndDeleted() {
        DownloadServerSyncDao dao = new DownloadServerSyncDao(db);
        dao.saveDownloadStatus(5, 50, 2);
        // A second state for the same id 5; the record found is the one with market 3.
        dao.saveDownloadStatus(5, 50, 3);
        DownloadItem2 pending = dao.findServerNotIn("");
        assertEquals(5, pending.lcmid);
        assertEquals(3, pending.market);

        // Deleting the state with market 2 leaves the one with market 3, so a record goes only
        // with its own state.
        dao.deleteSync(pending.lcmid, 2);
        assertEquals(5, dao.findServerNotIn("").lcmid);
        dao.deleteSync(pending.lcmid, pending.market);
        assertNull(dao.findServerNotIn(""));
        try {
            // A negative id must throw IllegalStateException; if nothing is thrown, the
            // AssertionError fails the test.
            dao.saveDownloadStatus(-1, 1, 1);
            throw new AssertionError("negative server id stored");
        } catch (IllegalStateException expected) {
        }
    }

    /** Counts start unknown, take the server's values and move with each download or delete. */
    @Test
    public void downloadCountsAndLists() {
        DownloadCountDataAccess counts = new DownloadCountDataAccess(db);
        assertNull(counts.getCounts());
        counts.saveCounts(2, 5, 1, 3);
        counts.addVodCount(1);
        counts.addMovieCount(-1);
        DownloadCounts c = counts.getCounts();
        // The saved values 2, 5, 1 and 3, after adding 1 to the VOD count and -1 to the movie
        // count, give 3, 5, 0 and 3.
        assertEquals(Arrays.asList(3, 5, 0, 3), Arrays.asList(c.vodCount, c.vodLimit, c.movieCount, c.movieLimit));

        DownloadDataAccess downloads = new DownloadDataAccess(db);
        HashMap<String, String> meta = new HashMap<>();
        meta.put("metaKeyVodDate", "05-Mar-2024");
        DownloadItem vod = new DownloadItem(4, "v", 1, "i", "d", "m", "l", "r", 86400000L, 4, 40, 10, "u", "ol", "ot", meta);
        vod.localPath = "/data/v";
        downloads.insertDownload(vod);
        downloads.insertDownload(new DownloadItem(6, "m", 0, "i", "d", "m", "l", "r", 0, 1, 60, 10, "u", "ol", "ot", null));
        // The localPath set before insertion comes back as filePath, and the metadata map
        // round-trips.
        DownloadItem read = downloads.getCompletedVods().get(0);
        assertEquals("/data/v", read.filePath);
        assertEquals("05-Mar-2024", read.metadata.get("metaKeyVodDate"));
        assertEquals(6, downloads.getPendingDownloads().get(0).id);
        assertTrue(downloads.getCompletedMovies().isEmpty());
        // After keeping only "40", getServerIds reports just that id.
        assertEquals(Arrays.asList(-1L), downloads.deleteNotInServerIds("40"));
        assertEquals("40", downloads.getServerIds());
    }
}
