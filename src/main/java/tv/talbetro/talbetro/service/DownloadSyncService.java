/*
 * Reports pending download records to the server one at a time, then refreshes the stored download
 * counts. onHandleIntent sets up the shared state, calls syncDownloads and blocks on a latch. The
 * chain then runs through Volley callbacks, whose request tag (STAGE_DOWNLOADS or STAGE_COUNT)
 * tells each callback which step answered. Each download callback calls syncDownloads again until
 * no record remains; then requestDownloadCount runs, and its callback releases the latch and stops
 * the service. Without a connection, the current stage goes into retryState and a connectivity
 * receiver is registered.
 */
package tv.talbetro.talbetro.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadCountDataAccess;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.model.DownloadItem2;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.NetworkUtils;

public class DownloadSyncService extends IntentService implements
        RequestHandler.ErrorListener, RequestHandler.ResponseListener {

    /**
     * The stage constants double as Volley request tags and retryState values; NO_RETRY means the
     * connectivity receiver is not registered, which onDestroy relies on.
     */
    private static final int NO_RETRY = -1;
    private static final int STAGE_DOWNLOADS = 1;
    private static final int STAGE_COUNT = 2;

    int retryState = NO_RETRY;
    private RequestQueueHolder requestQueue;
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays true until onDestroy, so intents queued behind the running one do nothing.
     */
    private boolean started;
    /**
     * Comma-separated ids of records whose report failed during this run, passed to
     * findServerNotIn so they are skipped rather than retried endlessly; for example, failures for
     * ids 7 then 12 give "7,12".
     */
    private StringBuilder pendingIds;
    private DownloadItem2 currentDownload;
    /**
     * Keeps the worker thread, and so the IntentService, alive until the count stage ends; only
     * the STAGE_COUNT callbacks count it down.
     */
    private CountDownLatch finished;

    private BroadcastReceiver connectivityReceiver = new DownloadSyncReceiver(this);

    public DownloadSyncService() {
        super("DownloadSyncService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        started = false;

        if(retryState != NO_RETRY) {
            // Unregistering is valid only if syncDownloads or requestDownloadCount registered the
            // receiver, and those are the only places that set retryState.
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(!started) {
            started = true;
            pendingIds = new StringBuilder();
            requestQueue = RequestQueueHolder.getInstance(this);
            broadcastManager = LocalBroadcastManager.getInstance(this);
            finished = new CountDownLatch(1);
            syncDownloads();

            try {
                // Returns only after a STAGE_COUNT callback counts down; while the service waits
                // for connectivity, the latch stays held.
                finished.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    final void syncDownloads() {
        if(NetworkUtils.isConnected(this)) {
            SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
            DownloadServerSyncDao dao = new DownloadServerSyncDao(database);
            // The database is closed before the request is queued, so no connection stays open
            // while the network call is pending.
            currentDownload = dao.findServerNotIn(pendingIds.toString());
            database.close();

            if(currentDownload != null) {
                requestQueue.add(RequestGenerator.updateFcmReadState(this, currentDownload.id,
                        currentDownload.type, this, this, STAGE_DOWNLOADS).build());
            } else {
                // When no records are left, or all remaining ones are in pendingIds, the service
                // moves on to the count stage.
                requestDownloadCount();
            }
        } else {
            retryState = STAGE_DOWNLOADS;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager
                    .CONNECTIVITY_ACTION));
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DownloadSyncService.class);
        context.startService(intent);
    }

    final void requestDownloadCount() {
        if(NetworkUtils.isConnected(this)) {
            requestQueue.add(RequestGenerator.getDownloadLimit(this, this, this, STAGE_COUNT)
                    .build());
        } else {
            retryState = STAGE_COUNT;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager
                    .CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onError(long requestTag, String rawResponse) {
        int stage = (int) requestTag;

        switch(stage) {
            case STAGE_DOWNLOADS:
                if(currentDownload != null) {
                    SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
                    DownloadServerSyncDao dao = new DownloadServerSyncDao(database);
                    // A raw server reply for a record deletes its sync row, so the next
                    // findServerNotIn call returns a different record.
                    dao.deleteSync(currentDownload.id, currentDownload.type);
                    database.close();
                }

                syncDownloads();
                break;

            case STAGE_COUNT:
                // True means the reply should be logged as StatusNotTrue. It is cleared on a saved
                // success, on the "not available for your device" message, and on JSON errors,
                // which log JsonError instead.
                boolean response = true;

                try {
                    JSONObject responseObject = new JSONObject(rawResponse);

                    // A success body must contain response.vod and response.movie objects, each
                    // with integer "downloads" and "limit"; any missing key throws JSONException
                    // before saveCounts runs.
                    if(responseObject.getString("status").equalsIgnoreCase("success")) {
                        responseObject = responseObject.getJSONObject("response");
                        JSONObject vod = responseObject.getJSONObject("vod");
                        JSONObject movie = responseObject.getJSONObject("movie");

                        SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
                        DownloadCountDataAccess dao = new DownloadCountDataAccess(database);
                        dao.saveCounts(vod.getInt("downloads"),
                                vod.getInt("limit"),
                                movie.getInt("downloads"),
                                movie.getInt("limit"));
                        database.close();

                        // The local broadcast goes out only after the counts are saved and the
                        // database is closed.
                        broadcastManager.sendBroadcast(new Intent("tv.talbetro" +
                                ".talbetro.DownloadCountUpdate"));
                        response = false;
                    } else {
                        String message = responseObject.getString("message");

                        if(message.equalsIgnoreCase("Download option is not available for your " +
                                "device.")) {
                            response = false;
                        }
                    }
                } catch (JSONException e) {
                    response = false;

                    try {
                        AnalyticsEvents.logError(this, getClass().getName(), "JsonError",
                                rawResponse);
                    } catch (Exception exception) {
                        // do nothing
                    }
                }

                if(response) {
                    try {
                        AnalyticsEvents.logError(this, getClass().getName(), "StatusNotTrue",
                                rawResponse);
                    } catch (Exception exception) {
                        // do nothing
                    }
                }

                // Every reply on the count stage ends the run; releasing the latch lets
                // onHandleIntent return.
                finished.countDown();
                stopSelf();
                break;
        }
    }

    @Override
    public void onResponse(long requestTag, VolleyError apiError) {
        int stage = (int) requestTag;

        switch (stage) {
            // A failed report keeps its sync row but adds its id to pendingIds, then moves on to
            // the next record.
            case STAGE_DOWNLOADS:
                try {
                    AnalyticsEvents.logError(this, getClass().getName(), "ResponseError",
                            apiError.getMessage());
                } catch (Exception e) {
                    // do nothing
                }

                // A comma goes only between ids, so the first id is appended alone.
                if(pendingIds.length() > 0) {
                    pendingIds.append(",");
                }

                pendingIds.append(currentDownload.id);

                syncDownloads();
                break;

            case STAGE_COUNT:
                try {
                    AnalyticsEvents.logError(this, getClass().getName(), "ResponseError",
                            apiError.getMessage());
                } catch (Exception e) {
                    // do nothing
                }

                // A network failure on the count stage saves nothing but still ends the run.
                finished.countDown();
                stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
