/*
 * Sends one card-based subscription renewal request from a started service and reports the outcome
 * in two places: a global "CreditCardRenewCallback" broadcast and entries in the
 * RenewSubscriptionPreferences file. startRenew packs the card details into extras. onStartCommand
 * reads them back, builds the request through RequestGenerator and queues it. Whichever listener
 * Volley calls then broadcasts, stores the result and stops the service.
 */
package tv.talbetro.talbetro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.CardIssuer;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;

public class CreditCardRenewService extends Service implements
        RequestHandler.ErrorListener, RequestHandler.ResponseListener {

    /**
     * True from queuing a request until onDestroy; while it is set, further start commands are
     * ignored, so a second renewal is not sent.
     */
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The extra keys here must match the ones read in onStartCommand; the issuer travels as a
     * Parcelable and is read back with getParcelableExtra.
     */
    public static void startRenew(Context context,
                                  int requestTag,
                                  String accountNumber,
                                  CardIssuer issuer,
                                  int cardType,
                                  String cardNumber,
                                  String cardExpiry,
                                  String cardCVC,
                                  String cardName) {
        Intent intent = new Intent(context, CreditCardRenewService.class);
        intent.putExtra("extraTag", requestTag);
        intent.putExtra("extraToken", accountNumber);
        intent.putExtra("extraCardIssuer", issuer);
        intent.putExtra("extraCardType", cardType);
        intent.putExtra("extraCardNumber", cardNumber);
        intent.putExtra("extraCardExpiryDate", cardExpiry);
        intent.putExtra("extraCardCVC", cardCVC);
        intent.putExtra("extraNameOnCard", cardName);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!running) {
            // With START_STICKY the system can restart the service with a null intent; with no
            // card data to send, the service just stops.
            if(intent != null) {
                running = true;

                Request request = RequestGenerator.renewWithCard(
                        this,
                        intent.getStringExtra("extraToken"),
                        intent.getParcelableExtra("extraCardIssuer"),
                        intent.getIntExtra("extraCardType", 0),
                        intent.getStringExtra("extraCardNumber"),
                        intent.getStringExtra("extraCardExpiryDate"),
                        intent.getStringExtra("extraCardCVC"),
                        intent.getStringExtra("extraNameOnCard"),
                        this,
                        this,
                        intent.getIntExtra("extraTag", 0)).build();

                // Zero retries, so Volley sends the renewal only once and any failure goes to a
                // listener instead of resending the card details.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0,
                        1.0f));

                RequestQueueHolder requestQueue =
                        RequestQueueHolder.getInstance(CreditCardRenewService.this);
                requestQueue.add(request);
            } else {
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * This listener receives the raw server body; it reports extraError false with that body
     * attached.
     */
    @Override
    public void onError(long requestTag, String rawResponse) {
        Intent intent = new Intent("tv.talbetro.talbetro.CreditCardRenewCallback");
        // The long tag is narrowed back to the int that was passed to startRenew, so receivers can
        // match it.
        intent.putExtra("extraTag", (int) requestTag);
        intent.putExtra("extraError", false);
        intent.putExtra("extraResponse", rawResponse);
        sendBroadcast(intent);

        // The same tag, flag and body are written to preferences, where they remain after the
        // broadcast is gone; apply() commits them asynchronously.
        SharedPreferences sharedPreferences = getSharedPreferences
                ("tv.talbetro.talbetro.RenewSubscriptionPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("tag", (int) requestTag);
        editor.putBoolean("responseError", false);
        editor.putString("response", rawResponse);
        editor.apply();

        stopSelf();
    }

    /**
     * This listener receives a VolleyError; any exception from logging, including one caused by a
     * null error, is swallowed so the callback still runs.
     */
    @Override
    public void onResponse(long requestTag, VolleyError apiError) {
        try {
            AnalyticsEvents.logError(CreditCardRenewService.this, getClass().getName(),
                    "ResponseError", apiError.getMessage());
        } catch (Exception e) {

        }

        // The failure path broadcasts extraError true with no body and stores an empty response
        // string.
        Intent intent = new Intent("tv.talbetro.talbetro.CreditCardRenewCallback");
        intent.putExtra("extraTag", (int) requestTag);
        intent.putExtra("extraError", true);
        sendBroadcast(intent);

        SharedPreferences sharedPreferences = getSharedPreferences
                ("tv.talbetro.talbetro.RenewSubscriptionPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("tag", (int) requestTag);
        editor.putBoolean("responseError", true);
        editor.putString("response", "");
        editor.apply();

        stopSelf();
    }
}
