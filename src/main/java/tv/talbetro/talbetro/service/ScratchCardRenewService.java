/*
 * Sends one scratch-card renewal request per run and reports the outcome in two ways. A global
 * broadcast carries the ScratchCardRenewCallback action, and a copy goes into the
 * RenewSubscriptionPreferences file, so a screen that missed the broadcast can read the last
 * result later. onStartCommand builds the request from the extras written by startRenew. onError
 * gets the response body and onResponse gets the VolleyError, and each ends with stopSelf.
 */
package tv.talbetro.talbetro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;

public class ScratchCardRenewService extends Service implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {

    public ScratchCardRenewService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The tag is passed to renewWithScratchCode; the callbacks write the tag they receive into
     * both the broadcast and the preferences.
     */
    public static void startRenew(Context context, int tag, String fcmToken, String scratchCardCode) {
        Intent intent = new Intent(context, ScratchCardRenewService.class);
        intent.putExtra("extraTag", tag);
        intent.putExtra("extraToken", fcmToken);
        intent.putExtra("extraCode", scratchCardCode);
        context.startService(intent);
    }

    /**
     * True from sending until onDestroy; start commands that arrive in between are dropped and
     * their extras are never used.
     */
    private boolean renewing;

    @Override
    public void onDestroy() {
        super.onDestroy();
        renewing = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!renewing) {
            // A START_STICKY restart can deliver a null intent; with nothing to renew, the service
            // stops.
            if (intent  != null) {
                renewing = true;
                int tag = intent.getIntExtra("extraTag", 0);
                String fcmToken = intent.getStringExtra("extraToken");
                String scratchCardCode = intent.getStringExtra("extraCode");

                Request request = RequestGenerator.renewWithScratchCode(this, fcmToken,
                        scratchCardCode, this, this,  tag).getRequest();
                // Zero retries with a backoff multiplier of 1.0, so Volley sends the renewal at
                // most once and never repeats it.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
                RequestQueueHolder.getInstance(this).add(request);
            } else {
                stopSelf();
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onError(long tag, String response) {
        Intent intent = new Intent("tv.talbetro.talbetro.ScratchCardRenewCallback");
        // Tags start as an int in startRenew, so narrowing back to int loses nothing.
        intent.putExtra("extraTag", (int) tag);
        // Here extraError false marks success, and the raw body goes in extraResponse for the
        // receiver to parse.
        intent.putExtra("extraError", false);
        intent.putExtra("extraResponse", response);
        sendBroadcast(intent);

        // Each result overwrites the same keys, so the file holds only the latest renewal.
        SharedPreferences preferences = getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
               MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tag", (int) tag);
        editor.putBoolean("responseError", false);
        editor.putString("response", response);
        editor.apply();
        stopSelf();
    }

    @Override
    public void onResponse(long tag, VolleyError response) {
        try {
            AnalyticsEvents.logError(this, getClass().getName(), "ResponseError", response.getMessage());
        } catch (Exception e) {
        }
        Intent intent = new Intent("tv.talbetro.talbetro.ScratchCardRenewCallback");
        intent.putExtra("extraTag", (int) tag);
        intent.putExtra("extraError", true);
        sendBroadcast(intent);

        SharedPreferences preferences = getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tag", (int) tag);
        editor.putBoolean("responseError", true);
        // response is reset to an empty string so no earlier body remains beside responseError
        // true.
        editor.putString("response", "");
        editor.apply();
        stopSelf();
    }
}
