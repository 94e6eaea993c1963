/*
 * Pushes locally stored message statuses to the server, one at a time. syncStatus loads a single
 * pending status whose id is not in failedIds and sends it. A body of true deletes that status and
 * loops; a network error adds its id to failedIds and loops, so each failing status is tried once
 * per run. When no status is left, the service stops.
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

import com.android.volley.VolleyError;

import com.google.firebase.iid.FirebaseInstanceId;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.MessageStatus;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.NetworkUtils;

public class SyncMessageStatusService extends IntentService implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {
    private boolean started;
    private RequestQueueHolder requestManager;
    /**
     * The status whose request is in flight. Both callbacks read it, which is why only one request
     * is sent at a time.
     */
    private MessageStatus pendingStatus;
    /**
     * Comma-separated ids to skip; for example, after ids 5 and 9 fail it holds "5,9". A new
     * StringBuilder is created at the start of each run.
     */
    private StringBuilder failedIds;
    boolean waitingForNetwork = false;

    public SyncMessageStatusService() {
        super("SyncMessageStatusService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
            failedIds = new StringBuilder();
            requestManager = RequestQueueHolder.getInstance(this);
            syncStatus();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SyncMessageStatusService.class);
        context.startService(intent);
    }

    private BroadcastReceiver connectivityReceiver = new SyncMessageStatusNetworkReceiver(this);

    final void syncStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase database = helper.getWritableDatabase();
            pendingStatus = new MessagingDao(database).findStatusNotIn(failedIds.toString());
            database.close();
            if (pendingStatus != null) {
                // Only one request is queued per call; the next one starts from a callback.
                requestManager.add(RequestGenerator.updateFcmReadState(this, FirebaseInstanceId
                        .b().c(), pendingStatus.id, pendingStatus.status, this, this).getRequest());
            } else {
                stopSelf();
            }
        } else {
            waitingForNetwork = true;
            // The application registers it, as this service ends when onHandleIntent returns.
            getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onError(long tag, String response) {
        // Only a body of true, in any letter case, removes the status and moves on to the next
        // one.
        if (response.equalsIgnoreCase("true")) {
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase database = helper.getWritableDatabase();
            new MessagingDao(database).removeMessage(pendingStatus);
            database.close();
            syncStatus();
        }
    }

    @Override
    public void onResponse(long tag, VolleyError response) {
        // The comma is added only after the first id, so the list never starts with a comma.
        if (failedIds.length() > 0) {
            failedIds.append(",");
        }
        failedIds.append(pendingStatus.id);
        syncStatus();
    }
}
