/*
 * Runs video downloads as a started service: each new DownloadItem first triggers a network fetch
 * keyed by its server id, and the fetched string becomes the Widevine custom data for a download
 * created in the HSS download manager. The item then moves from pendingDownloads, keyed by server
 * id, to activeDownloads, keyed by manager download id. Manager callbacks for state, status,
 * progress and errors update the database, a progress notification and local broadcasts to the UI.
 * Started without an item, it rebuilds activeDownloads from the database and the manager. Commands
 * arrive as local broadcasts for DownloadCommandReceiver, and the service stops itself once both
 * maps are empty.
 */
package tv.talbetro.talbetro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.listeners.HSSDownloadListener;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.SettingsActivity;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadCountDataAccess;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.NetworkUtils;

public class DownloadVideoService extends Service implements HSSDownloadListener, RequestHandler.ErrorListener, RequestHandler.ResponseListener {

    /**
     * Set true on the first onStartCommand and false in onDestroy; it is static, so other code can
     * check it without binding.
     */
    public static boolean isRunning = false;

    /**
     * Progress notification shared by the callbacks, which change its title, text and progress and
     * repost it under id 1251.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    RequestQueueHolder requestQueue;
    /**
     * Items whose fetch request is in flight, keyed by server id; that id is also the request id
     * passed to fetchUrl and handed back to onError and onResponse.
     */
    LongSparseArray<DownloadItem> pendingDownloads = new LongSparseArray<>();
    /**
     * Items the manager is downloading, keyed by manager download id; it is null before the first
     * onStartCommand and after onDestroy, which is how onStartCommand tells a first start from a
     * later one.
     */
    LongSparseArray<DownloadItem> activeDownloads;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Handles the broadcasts sent by sendCommand; it is registered on the first start and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver commandReceiver = new DownloadCommandReceiver(this);



    HSSDownloadManager downloadManager;
    /**
     * Holds the server id of the item last shown in the notification title, so the title is
     * rewritten only when a different item reports progress.
     */
    long currentDownloadId;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    /**
     * On a running service the item is only queued with a toast; on a first start the notification
     * is shown as well.
     */
    public static void startDownload(Context context, DownloadItem download) {
        Intent service = new Intent(context, DownloadVideoService.class);
        service.putExtra("extraDownload", download);
        context.startService(service);
    }

    public static void start(Context context) {
        Intent service = new Intent(context, DownloadVideoService.class);
        context.startService(service);
    }

    /**
     * Only reaches commandReceiver while it is registered, that is between the first start and
     * onDestroy.
     */
    public static void sendCommand(LocalBroadcastManager localBroadcastManager, int command, long downloadId) {
        Intent serviceCallback = new Intent("tv.talbetro.talbetro.DownloadVideoServiceCommand");
        serviceCallback.putExtra("extraServiceCommand", command);
        serviceCallback.putExtra("extraDownloadId",downloadId);
        localBroadcastManager.sendBroadcast(serviceCallback);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Undoes the registrations made on the first start; nulling activeDownloads sends the next
        // start down the first-start path again.
        localBroadcastManager.unregisterReceiver(commandReceiver);
        downloadManager.unregisterDownloadListener(this);
        activeDownloads = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // First start: set up the shared objects and listeners once; later starts only queue new
        // items.
        if (activeDownloads == null) {
            isRunning = true;

            activeDownloads = new LongSparseArray<>();

            localBroadcastManager = LocalBroadcastManager.getInstance(DownloadVideoService.this);
            requestQueue = RequestQueueHolder.getInstance(this);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            localBroadcastManager.registerReceiver(commandReceiver,
                    new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCommand"));
            
            downloadManager = HSSAgent.getDownloadManager();
            downloadManager.registerDownloadListener(this);

            DownloadItem appDownload = null;
            if (intent != null) {
                appDownload = intent.getParcelableExtra("extraDownload");
            }
            if (appDownload != null) {
                pendingDownloads.put(appDownload.serverId, appDownload);
                // The server id goes in as the request id so the callbacks can find the item in
                // pendingDownloads; tag 223 lets removeActiveDownload cancel every such request at
                // once.
                Request getDownload = RequestGenerator.fetchUrl(this, appDownload.requestUrl, this, this, appDownload.serverId).build();
                getDownload.setRetryPolicy(new DefaultRetryPolicy());
                getDownload.setTag(223);
                requestQueue.add(getDownload);
                // Status 7 with zero progress is broadcast while the fetch runs, before any
                // manager download exists.
                broadcastProgress(appDownload, 7, 0);
                showDownloadNotification(appDownload);
            } else {
                // No new download given: resume the downloads stored in the database
                SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
                DownloadDataAccess downloadDao = new DownloadDataAccess(db);
                // This local list shadows the field pendingDownloads; it holds the items read from
                // the database.
                ArrayList<DownloadItem> pendingDownloads = downloadDao.getPendingDownloads();
                if (!pendingDownloads.isEmpty()) {
                    DownloadServerSyncDao syncDao = new DownloadServerSyncDao(db);
                    for (DownloadItem download : pendingDownloads) {
                        // Each stored item is checked against the manager: finished ones are
                        // marked status 4 and synced with 1, failed or missing ones are deleted
                        // and synced with 2, and only those still in progress become active.
                        HSSDownload streamDownload = downloadManager.getDownload(download.downloadId);
                        if (streamDownload != null) {
                            if (streamDownload.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                                // The old status is broadcast first and the new one after the row
                                // is updated, so listeners see the change.
                                broadcastProgress(download, download.status, 100);
                                download.status = 4;
                                downloadDao.updateStatus(download.itemId, download.type, 4);
                                syncDao.saveDownloadStatus(download.serverId, download.downloadId, 1);
                                broadcastProgress(download, 4, 100);
                            } else if (streamDownload.getError() != null) {
                                broadcastProgress(download, download.status, 0);
                                download.status = 6;
                                downloadDao.deleteByDownloadId(download.downloadId);
                                syncDao.saveDownloadStatus(download.serverId, download.downloadId, 2);
                            } else {
                                activeDownloads.put(download.downloadId, download);
                            }
                        } else {
                            broadcastProgress(download, download.status, 0);
                            download.status = 6;
                            downloadDao.deleteByDownloadId(download.downloadId);
                            syncDao.saveDownloadStatus(download.serverId, download.downloadId, 2);
                        }
                    }
                    db.close();
                    // Nothing left to resume, so the service stops; otherwise the notification
                    // shows the first active item.
                    if (activeDownloads.size() <= 0) {
                        stopSelf();
                    } else {
                        showDownloadNotification(activeDownloads.valueAt(0));
                    }
                } else {
                    Log.d("DownloadVideoService", "Restart failed");
                    stopSelf();
                }
            }
        } else {
            // Already running: a new item is fetched and queued, and the user gets a toast instead
            // of a new notification.
            Log.d("DownloadVideoService", "Add to queue");
            if (intent != null) {
                DownloadItem appDownload = intent.getParcelableExtra("extraDownload");
                if (appDownload != null) {
                    pendingDownloads.put(appDownload.serverId, appDownload);
                    Request getDownload = RequestGenerator.fetchUrl(this, appDownload.requestUrl, this, this, appDownload.serverId).build();
                    getDownload.setRetryPolicy(new DefaultRetryPolicy());
                    getDownload.setTag(223);
                    requestQueue.add(getDownload);
                    Toast.makeText(this, R.string.message_download_added_to_queue, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent; the new instance
        // has a null activeDownloads and resumes from the database.
        return START_STICKY;
    }


    @Override
    public void onDownloadErrorChanged(HSSDownload download, HSSDownloadError hssDownloadError) {
        // Only errors for items in activeDownloads are handled, and the Wi-Fi notice under id 2332
        // is cancelled before anything else.
        if (hssDownloadError != null) {
            if (activeDownloads.size() > 0) {
                DownloadItem appDownload = activeDownloads.get(download.getId());
                notificationManager.cancel(2332);
                if (appDownload != null) {
                    // Error types 13 and 20 on a download that is not running get new license data
                    if ((hssDownloadError.type == 13 || hssDownloadError.type == 20)
                            && appDownload.status != 3) {
                        // The item goes back into pendingDownloads with its downloadId still set,
                        // so onError takes the license-renewal branch when the new data arrives.
                        pendingDownloads.put(appDownload.serverId, appDownload);
                        Request getDownload = RequestGenerator.fetchUrl(this, appDownload.requestUrl, this, this, appDownload.serverId).build();
                        getDownload.setRetryPolicy(new DefaultRetryPolicy());
                        getDownload.setTag(223);
                        requestQueue.add(getDownload);
                    } else {
                        // Any other error, or type 13 or 20 while the item is running (status 3),
                        // removes the download from the manager, the database and the counts,
                        // syncs status 2 and drops it from activeDownloads.
                        downloadManager.deleteDownload(download.getId());
                        if (hssDownloadError.type == 13) {
                            showDownloadMessage(appDownload, getString(R.string.download_expired));
                        } else {
                            showDownloadMessage(appDownload, getString(R.string.download_error));
                        }
                        broadcastProgress(appDownload, 6, (int) download.getPercentComplete());
                        SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
                        DownloadDataAccess downloadDao = new DownloadDataAccess(db);
                        downloadDao.deleteByDownloadId(download.getId());
                        DownloadServerSyncDao syncDao = new DownloadServerSyncDao(db);
                        syncDao.saveDownloadStatus(appDownload.serverId, appDownload.downloadId, 2);
                        // Type 1 items decrement the VOD count and every other type the movie
                        // count, matching the increments in onError.
                        if (appDownload.type == 1) {
                            DownloadCountDataAccess downloadCountDao = new DownloadCountDataAccess(db);
                            downloadCountDao.addVodCount(-1);
                        } else {
                            DownloadCountDataAccess downloadCountDao = new DownloadCountDataAccess(db);
                            downloadCountDao.addMovieCount(-1);
                        }
                        db.close();
                        removeActiveDownload(appDownload.downloadId);
                    }
                }
            }
        }

    }

    @Override
    public void onDownloadProgressChanged(HSSDownload download, long size, long time, double progress) {
        // Callbacks for ids not in activeDownloads are ignored; progress is truncated for the bar
        // and the broadcast, so 42.7 becomes 42.
        DownloadItem appDownload = activeDownloads.get(download.getId());
        if (appDownload != null) {
            // currentDownloadId is compared with the server id, not the manager id, so both sides
            // use the same id.
            if (currentDownloadId != appDownload.serverId) {
                currentDownloadId = appDownload.serverId;
                notificationBuilder.setContentTitle(appDownload.title)
                        .setContentText(getString(R.string.downloading));
            }
            notificationBuilder.setProgress(100, (int) progress, false);
            notificationManager.notify(1251, notificationBuilder.build());
            broadcastProgress(appDownload, 3, (int) progress);
        }
    }

    @Override
    public void onDownloadStateChanged(HSSDownload download, HSSDownloadState hssDownloadState) {
        // Maps manager states to item status: PAUSED to 1, WAITING to 2 and RUNNING to 3; each
        // case sets the field, refreshes the notification, broadcasts and writes the row, in that
        // order.
        if (activeDownloads.size() > 0) {
            DownloadItem appDownload = activeDownloads.get(download.getId());
            if (appDownload != null) {
                Log.d("DownloadVideoService", appDownload.title + " StateChanged: " + hssDownloadState);
                switch (hssDownloadState) {
                    case PAUSED: {
                        appDownload.status = 1;
                        updateNotificationStatus(appDownload);
                        broadcastProgress(appDownload, 1, (int) download.getPercentComplete());
                        updateDownloadStatus(appDownload, 1, false);
                        break;
                    } case WAITING: {
                        // A finished download can still report WAITING; skipping it keeps status 4
                        // from being overwritten with 2.
                        if (download.getStatus() != HSSDownloadStatus.STATUS_FINISHED) {
                            appDownload.status = 2;
                            updateNotificationStatus(appDownload);
                            broadcastProgress(appDownload, 2, 0);
                            updateDownloadStatus(appDownload, 2, false);
                        }
                        break;
                    } case RUNNING: {
                        appDownload.status = 3;
                        updateNotificationStatus(appDownload);
                        broadcastProgress(appDownload, 3, (int) download.getPercentComplete());
                        updateDownloadStatus(appDownload, 3, false);
                        break;
                    }
                }
            }

        }

    }

    /**
     * Sets the notification text from appDownload.status and reposts it under 1251; statuses other
     * than 1, 2 and 3 keep the previous text. The Wi-Fi notice 2332 is cancelled on each call and
     * posted again only while a status-2 item waits under the Wi-Fi-only constraint with Wi-Fi
     * off.
     */
    private void updateNotificationStatus(DownloadItem appDownload) {
        notificationManager.cancel(2332);
        switch (appDownload.status) {
            case 3: {
                notificationBuilder.setContentText(getString(R.string.downloading));
                break;
            }
            case 1: {
                notificationBuilder.setContentText(getString(R.string.paused));
                break;
            }
            case 2: {
                // Wi-Fi only downloads wait while Wi-Fi is off
                if (downloadManager.getNetworkConstraints() == 1) {
                    if (!NetworkUtils.isWifiConnected(this)) {
                        Intent notificationIntent = new Intent(this, SettingsActivity.class);
                        // Tapping the notice opens SettingsActivity.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                        Notification noNetwork = new NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.notification_title_wifi_off))
                                .setContentIntent(pendingIntent)
                                .setLocalOnly(true)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_content_wifi_off)).setSummaryText(getString(R.string.notification_summary_wifi_off)))
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setCategory(Notification.CATEGORY_STATUS)
                                .build();
                        notificationManager.notify(2332, noNetwork);
                    }
                }
                notificationBuilder.setContentText(getString(R.string.pending));
                break;
            }
        }
        notificationManager.notify(1251, notificationBuilder.build());
    }

    @Override
    public void onDownloadStatusChanged(HSSDownload download, HSSDownloadStatus hssDownloadStatus) {
        // Only STATUS_INIT and STATUS_FINISHED are acted on; other statuses of known items are
        // ignored.
        if (activeDownloads.size() > 0) {
            DownloadItem appDownload = activeDownloads.get(download.getId());
            if (appDownload != null) {
                switch (hssDownloadStatus) {
                    case STATUS_INIT: {
                        appDownload.status = 0;
                        updateNotificationStatus(appDownload);
                        broadcastProgress(appDownload, 0, 0);
                        updateDownloadStatus(appDownload, 0, false);
                        break;
                    } case STATUS_FINISHED: {
                        appDownload.status = 4;
                        // The time is stamped before updateDownloadStatus, which stores it because
                        // completed is true.
                        appDownload.downloadTime = System.currentTimeMillis();
                        updateNotificationStatus(appDownload);
                        broadcastProgress(appDownload, 4, 100);
                        updateDownloadStatus(appDownload, 4, true);
                        showDownloadMessage(appDownload, getString(R.string.download_completed));
                        // Removal comes after the row update and the broadcast, because it may
                        // stop the service.
                        removeActiveDownload(appDownload.downloadId);
                        break;
                    }
                }
            } else {
                Log.d("DownloadVideoService", "Download is not available");
            }
        } else {
            Log.d("DownloadVideoService", "Non-active download StatusChanged: " + hssDownloadStatus);
        }
    }

    private void showDownloadNotification(DownloadItem appDownload) {
        // Hands the item to DownloadProgressListener through an image load of its imageUrl.
        ImageLoader.getInstance().loadImage(appDownload.imageUrl, new DownloadProgressListener(this, appDownload));
    }

    private void showDownloadMessage(DownloadItem appDownload, String message) {
        ImageLoader.getInstance().loadImage(appDownload.imageUrl, new DownloadResultListener(this, appDownload, message));
    }

    @Override
    public void onError(long id, String result) {
        // The id is the server id given to fetchUrl; results for ids not in pendingDownloads are
        // dropped. A downloadId of -1 marks an item that has no manager download yet.
        DownloadItem appDownload= pendingDownloads.get(id);
        if (appDownload == null) {
            return;
        }
        if (appDownload.downloadId != -1L) { // Renew license
            pendingDownloads.remove(id);
            // Puts the new custom data on the existing download, then pauses it and posts
            // UnpauseDownloadTask 500 ms later on this thread's looper.
            HSSDownload streamDownload = downloadManager.getDownload(appDownload.downloadId);
            if (streamDownload != null) {
                streamDownload.setWidevineCustomData(result);
            }
            downloadManager.pauseDownload(appDownload.downloadId);
            new Handler().postDelayed(new UnpauseDownloadTask(this, appDownload), 500L);
        } else { // New download
            SharedPreferences preferences = getSharedPreferences("tv.talbetro.talbetro.DownloadPreferences", Context.MODE_PRIVATE);
            // The Wi-Fi-only preference, true by default, is applied before the download is added:
            // true gives constraint 1 and false gives 0.
            downloadManager.setNetworkConstraints((preferences.getBoolean("downloadWifiOnly", true) ? 1 : 0));
            long downloadId = downloadManager.addDownload(appDownload.streamUrl, true);
            downloadManager.getDownload(downloadId).setWidevineLicenseUrl(appDownload.licenseUrl);
            downloadManager.getDownload(downloadId).setWidevineCustomData(result);
            appDownload.downloadId = downloadId;
            // For example, folder /storage/dl and download id 17 give /storage/dl/17.
            appDownload.localPath = downloadManager.getCurrentDownloadFolder() + "/" + downloadId;
            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
            DownloadDataAccess dao = new DownloadDataAccess(db);
            dao.insertDownload(appDownload);
            if (appDownload.type == 1) {
                DownloadCountDataAccess downloadCountDao = new DownloadCountDataAccess(db);
                downloadCountDao.addVodCount(1);
            } else {
                DownloadCountDataAccess downloadCountDao = new DownloadCountDataAccess(db);
                downloadCountDao.addMovieCount(1);
            }
            db.close();
            // The item becomes active before the download is unpaused, so the manager callbacks
            // for it can find it.
            activeDownloads.put(appDownload.downloadId, appDownload);
            pendingDownloads.remove(id);
            downloadManager.unpauseDownload(downloadId);
        }
    }

    @Override
    public void onResponse(long id, VolleyError error) {
        try {
            // Any failure while logging, including a null error, is swallowed so the item is still
            // failed below.
            AnalyticsEvents.logError(this, getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception e) {
            //silent
        }
        DownloadItem appDownload= pendingDownloads.get(id);
        if (appDownload == null) {
            return;
        }
        // Fails the pending item: shows the error message, broadcasts status 6, syncs status 2 and
        // removes it from both maps.
        showDownloadMessage(appDownload, getString(R.string.download_error));
        broadcastProgress(appDownload, 6, 0);
        SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
        DownloadServerSyncDao dao = new DownloadServerSyncDao(db);
        dao.saveDownloadStatus(appDownload.serverId, appDownload.downloadId, 2);
        db.close();
        pendingDownloads.remove(id);
        // Called even when the item never became active, so the stop check still runs after a
        // failed fetch.
        removeActiveDownload(appDownload.downloadId);
    }

    /**
     * The service stops only when no download is active and no fetch is pending; leftover requests
     * tagged 223 are cancelled first.
     */
    void removeActiveDownload(long downloadId) {
        activeDownloads.remove(downloadId);
        if (activeDownloads.size() <= 0 && pendingDownloads.size() <= 0) {
            Log.d("DownloadVideoService", "Stop self called");
            requestQueue.cancelAll(223);
            stopSelf();
        }
    }

    /**
     * Writes the status to the row; a completed download also gets its time stored, and status 4
     * additionally syncs 1 and starts DownloadSyncService.
     */
    private void updateDownloadStatus(DownloadItem appDownload, int status, boolean completed) {
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        DownloadDataAccess downloadDao = new DownloadDataAccess(db);
        downloadDao.updateStatus(appDownload.itemId, appDownload.type, status);
        if (completed) {
            downloadDao.updateDownloadTime(appDownload);
        }
        if (status == 4) {
            DownloadServerSyncDao syncDao = new DownloadServerSyncDao(db);
            syncDao.saveDownloadStatus(appDownload.serverId, appDownload.downloadId, 1);

            // Type 1 maps to media type 1 and any other type to 2, so type 3 gives 2.
            int mediaType = (appDownload.type != 1 ? 2 : 1);
            RecentlyWatchedDao recentlyWatchedDao = new RecentlyWatchedDao(db);
            recentlyWatchedDao.findItemId(appDownload.itemId, mediaType);
            DownloadSyncService.start(this);
        }
        db.close();
    }

    void broadcastProgress(DownloadItem appDownload, int status, int progress) {
        // Status changes reach UI listeners as this local broadcast, which carries the item, its
        // status and the percentage.
        Intent serviceCallback = new Intent("tv.talbetro.talbetro.DownloadVideoServiceCallback");
        serviceCallback.putExtra("extraDownload", appDownload);
        serviceCallback.putExtra("extraStatus", status);
        serviceCallback.putExtra("extraPercentage", progress);
        localBroadcastManager.sendBroadcast(serviceCallback);
    }

    final void broadcastServiceKilled() {
        // The broadcast carries no extras; only its action tells listeners what happened.
        Intent serviceCallback = new Intent("tv.talbetro.talbetro.DownloadVideoServiceCallbackServiceKilled");
        localBroadcastManager.sendBroadcast(serviceCallback);
    }

}
