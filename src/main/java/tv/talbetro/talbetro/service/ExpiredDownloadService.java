package tv.talbetro.talbetro.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;

import java.util.ArrayList;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadCountDataAccess;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Removes finished downloads whose rights have expired, either by the expiry shown in the list
 * (finish time plus duration) or by the download manager's rights. Each one leaves the download
 * manager, the database and its count, and is recorded as deleted (3) for the server sync.
 */
public class ExpiredDownloadService extends IntentService {

    public ExpiredDownloadService() {
        super("ExpiredDownloadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
        DownloadDataAccess dao = new DownloadDataAccess(database);
        ArrayList<DownloadItem> items = dao.getCompletedVods();
        items.addAll(dao.getCompletedMovies());
        boolean removed = false;
        for (DownloadItem item : items) {
            HSSDownload download = HSSAgent.getDownloadManager().getDownload(item.downloadId);
            // Expired by time when finish time plus duration is already past: start 1000, duration
            // 500 and now 1600 remove it. The rights check applies only when the download manager
            // still knows the download and it has rights.
            if (item.expiryStart + item.expiryDuration < System.currentTimeMillis()
                    || (download != null && download.getRights() != null && !download.getRights().isValid())) {
                // Removed from the download manager, then the database, then recorded as deleted
                // (3) for the sync, then taken off its count.
                HSSAgent.getDownloadManager().deleteDownload(item.downloadId);
                dao.deleteByDownloadId(item.downloadId);
                new DownloadServerSyncDao(database).saveDownloadStatus(item.serverId, item.downloadId, 3);
                // Type 1 counts as a VOD; any other type counts as a movie.
                if (item.type == 1) {
                    new DownloadCountDataAccess(database).addVodCount(-1);
                } else {
                    new DownloadCountDataAccess(database).addMovieCount(-1);
                }
                removed = true;
            }
        }
        // Every data access object here shares this connection, so it closes only after the loop.
        database.close();
        // The downloads screen reloads on the count update; the server learns of it through the sync.
        if (removed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tv.talbetro.talbetro.DownloadCountUpdate"));
            DownloadSyncService.start(this);
        }
    }
}
