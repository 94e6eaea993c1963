/*
 * Registers the device's Firebase messaging token with the server. The first start schedules
 * MessagingRegistrationTask 5 seconds later, and registerMessagingId either sends the request or
 * waits for connectivity through MessagingNetworkReceiver. A result of "true" records
 * MessageIdRegistered in preferences; other results are retried up to three times, and a network
 * error stops the service at once.
 */
package tv.talbetro.talbetro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.google.firebase.iid.FirebaseInstanceId;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.NetworkUtils;

public class MessagingIDRegistrationService extends Service implements RequestHandler.ErrorListener, RequestHandler.ResponseListener {

    /**
     * Set only when connectivityReceiver is registered, so onDestroy unregisters it just in that
     * case.
     */
    boolean waitingForNetwork = false;
    RequestQueueHolder requestQueue;

    /**
     * Keeps repeated starts from scheduling more than one registration task.
     */
    private boolean registering;
    private BroadcastReceiver connectivityReceiver = new MessagingNetworkReceiver(this);
    /**
     * Counts retries after a result other than "true".
     */
    private int retryCount;

    @Override
    public void onDestroy() {
        super.onDestroy();
        registering = false;
        if (waitingForNetwork) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!registering) {
            registering = true;
            Handler handler = new Handler();
            handler.postDelayed(new MessagingRegistrationTask(this), 5000L);
        }
        return START_STICKY;
    }

    public static void startRegistration(Context context) {
        Intent registrationService = new Intent(context, MessagingIDRegistrationService.class);
        context.startService(registrationService);
    }

    final void registerMessagingId() {
        if (NetworkUtils.isNetworkAvailable(MessagingIDRegistrationService.this)) {
            // The request reports back through onError and onResponse, with this service as both
            // listeners.
            Request registerDevice = RequestGenerator.updateDeviceFcm(this, FirebaseInstanceId.b().c(), this, this).build();
            requestQueue.add(registerDevice);
        } else {
            // Retry once the connection comes back
            waitingForNetwork = true;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onError(long id, String result) {
        // Retries run while retryCount is 0, 1 or 2, so a fourth failing result stops the service
        // without a registration.
        if (!result.equalsIgnoreCase("true")) {
            if (retryCount < 3) {
                retryCount++;
                registerMessagingId();
            } else {
                stopSelf();
            }
        } else {
            SharedPreferences preferences = getSharedPreferences("tv.talbetro.talbetro.MessageIdRegistrationPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("MessageIdRegistered", true);
            editor.apply();
            stopSelf();
        }
    }

    @Override
    public void onResponse(long id, VolleyError error) {
        try {
            AnalyticsEvents.logError(this, getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception e) {
            //silent
        }
        // A network error ends the service with no retry.
        stopSelf();
    }
}
