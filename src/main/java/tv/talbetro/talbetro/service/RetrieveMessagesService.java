/*
 * Fetches the message list from the server once per service start and stores it in the local
 * database. onHandleIntent runs on the IntentService worker thread; it either queues the
 * registration request at once or, with no network, registers a connectivity receiver and blocks
 * on the latch so the worker does not return. The reply lands in one of two callbacks. onError
 * receives the response body, parses it and saves it; onResponse receives the VolleyError and only
 * logs it. Both count the latch down and stop the service.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.FcmHelper;
import tv.talbetro.talbetro.util.NetworkUtils;

public class RetrieveMessagesService extends IntentService implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {
    /**
     * Keeps a second intent from repeating the setup; cleared in onDestroy.
     */
    private boolean started;
    private RequestQueueHolder requestManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the connectivity receiver is registered. onHandleIntent waits, and onDestroy
     * unregisters, only in that case.
     */
    boolean waitingForNetwork = false;
    /**
     * Holds a count of one, released by either callback; it is awaited only when the request could
     * not be sent at once.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    public RetrieveMessagesService() {
        super("RetrieveMessagesService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
        if (waitingForNetwork)
            unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (!started) {
            started = true;
            requestManager = RequestQueueHolder.getInstance(this);
            broadcastManager = LocalBroadcastManager.getInstance(this);
            requestMessages();
            if (waitingForNetwork) {
                try {
                    // An interrupt ends the wait early, and the worker returns before any callback
                    // has arrived.
                    finished.await();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RetrieveMessagesService.class);
        context.startService(intent);
    }

    private BroadcastReceiver connectivityReceiver = new RetrieveMessagesNetworkReceiver(this);

    /**
     * Final and package-visible, so the network receiver can call it again. The request carries
     * the current FCM token and passes this object as both callbacks.
     */
    final void requestMessages() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestManager.add(RequestGenerator.registerFcm(this, FcmHelper.getToken(), this, this)
                    .getRequest());
        } else {
            waitingForNetwork = true;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Despite its name, this receives the server's body string. Any JSONException, including a
     * missing key inside a single message, abandons the whole batch before anything is saved or
     * broadcast.
     */
    @Override
    public void onError(long tag, String response) {
        try {
            ArrayList<Message2> downloadedMessages = new ArrayList<>();
            Locale locale = Locale.getDefault();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss z",
                    locale);
            JSONObject data = new JSONObject(response);
            JSONArray dataArray = data.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject message = dataArray.getJSONObject(i);
                try {
                    // Types 1, 2 and 3 place body, image_link and video_link in the same Message2
                    // argument; any other type is skipped.
                    int type = message.getInt("msg_type");
                    int status = message.getInt("status");
                    // a server status of 1 is stored locally as 3
                    if (status == 1) {
                        status = 3;
                    }
                    if (type == 1) {
                        long msgId = message.getLong("id");
                        String title = message.getString("title");
                        String body = message.getString("body");
                        // Appending GMT to sent_time before parsing makes the time read as GMT
                        // rather than the device zone.
                        long sentTime = dateFormat.parse(message.getString("sent_time")+ " GMT").getTime();
                        downloadedMessages.add(new Message2(msgId, type, title,
                                body, sentTime, status));
                    } else if (type == 2) {
                        long msgId = message.getLong("id");
                        String title = message.getString("title");
                        String imageLink = message.getString("image_link");
                        long sentTime = dateFormat.parse(message.getString("sent_time") + " GMT").getTime();
                        downloadedMessages.add(new Message2(msgId, type, title,
                                imageLink, sentTime, status));
                    } else if (type == 3) {
                        long msgId = message.getLong("id");
                        String title = message.getString("title");
                        String video = message.getString("video_link");
                        long sentTime = dateFormat.parse(message.getString("sent_time") + " GMT").getTime();
                        downloadedMessages.add(new Message2(msgId, type, title,
                                video, sentTime, status));
                    }
                } catch (ParseException exception) {
                    //was expecting message to be different, best if it's skipped.
                }
            }

            // All parsed messages are saved in one call, and the MessageDBUpdated broadcast tells
            // in-process listeners to reload. An empty data array still saves an empty list and
            // still broadcasts.
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase database = helper.getWritableDatabase();
            new MessagingDao(database).saveMessages(downloadedMessages);
            database.close();
            broadcastManager.sendBroadcast(new Intent("tv.talbetro.talbetro.MessageDBUpdated"));
        } catch (JSONException e) {

        }
        // Reached on success and on JSON failure alike, so the waiting worker thread is released
        // in both cases.
        finished.countDown();
        stopSelf();
    }

    /**
     * Any exception from logging, including one from a null error, is swallowed so the latch and
     * stopSelf below still run.
     */
    @Override
    public void onResponse(long tag, VolleyError response) {
        try {
            AnalyticsEvents.logError(this, getClass().getName(), "ResponseError", response.getMessage());
        } catch (Exception e) {
        }
        finished.countDown();
        stopSelf();
    }
}
