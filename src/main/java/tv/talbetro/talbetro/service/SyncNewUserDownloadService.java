/*
 * Checks the downloads stored on the device against the server and removes those the server no
 * longer lists. requestDownloadSync sends all local server ids with tag 0. onError receives the
 * response body and, when status is success, deletes local rows outside valid_downloads, removes
 * the same ids from the HSS download manager and starts DownloadSyncService. onResponse receives
 * the VolleyError and only logs it. Both callbacks end in stopSelf, and each logging call is
 * wrapped so its own failure does not skip that step.
 */
package tv.talbetro.talbetro.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;

import com.cytavex.hss.HSSAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.NetworkUtils;

public class SyncNewUserDownloadService extends IntentService implements
        RequestHandler.ErrorListener, RequestHandler.ResponseListener {
    /**
     * Stops a redelivered intent from sending a second sync; reset in onDestroy.
     */
    private boolean started;
    private RequestQueueHolder requestManager;

    /**
     * Set when the connectivity receiver is registered on the application context.
     */
    boolean waitingForNetwork;
    public SyncNewUserDownloadService() {
        super("SyncNewUserDownloadService");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (!started) {
            started = true;
            requestManager = RequestQueueHolder.getInstance(this);
            requestDownloadSync();
        }
    }

    private BroadcastReceiver connectivityReceiver = new SyncNewUserDownloadNetworkReceiver(this);

    /**
     * Final and package-visible, so SyncNewUserDownloadNetworkReceiver, in the same package, can
     * call it.
     */
    final void requestDownloadSync() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase database = helper.getWritableDatabase();
            String downloadsId = new DownloadDataAccess(database).getServerIds();
            database.close();
            // The tag is fixed at 0; neither callback reads it.
            requestManager.add(RequestGenerator.validateDownloads(this, downloadsId, this, this, 0)
                    .getRequest());
        } else {
            waitingForNetwork = true;
            // The application registers it, as this service ends when onHandleIntent returns.
            getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onError(long tag, String response) {
        try {
            // A body that is not a JSON object, or that lacks status or valid_downloads, ends up
            // in the JsonError branch.
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if (status.equalsIgnoreCase("success")) {
                String validDownloadsId = json.getString("valid_downloads");
                // The list text is flattened into a plain comma list, which deleteNotInServerIds
                // takes as its filter; for example, a valid_downloads of ["12","40"] becomes
                // 12,40.
                validDownloadsId = validDownloadsId.replace("[", "");
                validDownloadsId = validDownloadsId.replace("]", "");
                validDownloadsId = validDownloadsId.replace("\"", "");
                DatabaseHelper helper = new DatabaseHelper(this);
                SQLiteDatabase database = helper.getWritableDatabase();
                ArrayList<Long> deletedIds = new DownloadDataAccess(database).deleteNotInServerIds(validDownloadsId);
                database.close();
                // Local rows are deleted first; the returned ids are then removed from the HSS
                // download manager, which is asked for only when there is one to remove.
                for (Long deleteValue: deletedIds) {
                    HSSAgent.getDownloadManager().deleteDownload(deleteValue);
                }
                // DownloadSyncService starts only after a successful check, once the stale rows
                // are gone.
                Intent intent = new Intent(this, DownloadSyncService.class);
                startService(intent);
            } else {
                // A status other than success, in any letter case, deletes nothing and logs the
                // whole body as StatusNotTrue.
                try {
                    AnalyticsEvents.logError(this, getClass().getName(), "StatusNotTrue", response);
                } catch (Exception e) {
                }
            }

        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(this, getClass().getName(), "JsonError", response);
            } catch (Exception f) {
            }
        }
        // Reached after success and after either logged failure, ending the service.
        stopSelf();
    }

    @Override
    public void onResponse(long tag, VolleyError response) {
        // An exception from logging, including one from a null error, is swallowed so stopSelf
        // still runs.
        try {
            AnalyticsEvents.logError(this, getClass().getName(), "ResponseError", response.getMessage());
        } catch (Exception e) {
        }
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
