/*
 * Reports app usage to Firebase Analytics and error breadcrumbs to Crashlytics through stateless
 * static helpers that share no fields. Each Firebase method fetches the FirebaseAnalytics instance
 * for the given Context, fills a Bundle with string parameters and logs one event. Most of them
 * use the standard SELECT_CONTENT event, so videos, live channels and radio all arrive under one
 * event name and are told apart only by the ITEM_CATEGORY string. enableAnalytics switches
 * collection on, and the logging methods never call it themselves.
 */
package tv.talbetro.talbetro.analytics;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEvents {

    /**
     * Only ever turns collection on; nothing in this class turns it off again.
     */
    public static void enableAnalytics(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }


    /**
     * Logged as the standard APP_OPEN event with a null bundle, so it carries no parameters.
     */
    public static void logAppOpen(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    //what user has clicked while watching Video
    public static void logWatchDocumentary(Context context, String itemName, String language, String genre) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Documentary");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        bundle.putString("genre", genre);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Same bundle shape as the documentary event; only the category string differs, and the fourth
     * argument is still stored under "genre".
     */
    public static void logWatchMovie(Context context, String itemName, String language, String movieTypeGenere) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Movie");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        bundle.putString("genre", movieTypeGenere);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logWatchMovieTrailer(Context context, String itemName, String language, String movieTypeGenere) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Movie Trailer");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        bundle.putString("genre", movieTypeGenere);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logWatchSong(Context context, String itemName, String language, String movieTypeGenere) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Song");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        bundle.putString("genre", movieTypeGenere);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * channelId is turned into a string by concatenation, so 42 is stored as "42" and every value
     * in this bundle stays a string; date and time go in as given.
     */
    public static void logChannelTrailer(Context context, String itemName, String date, String time, int channelId) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Movie Trailer");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("date", date);
        bundle.putString("time", time);
        bundle.putString("channel_id", "" + channelId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Keeps language and adds the stream name under "stream_name" instead of a genre.
     */
    public static void logLiveChannel(Context context, String itemName, String language, String streamName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Watch Live Channel");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        bundle.putString("stream_name", streamName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Carries only the category, the item name and the language.
     */
    public static void logRadioListen(Context context, String itemName, String language) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Listen Radio");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString("language", language);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    //logs a user sign-up
    public static void logSignUp(Context context, String mobileNumber, String firstName, String lastName, String subscriptionId) {
        // Logged as the standard SIGN_UP event; the name is built as firstName + " " + lastName,
        // so "Ana" with a null last name becomes "Ana null" through Java string concatenation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("mobile_number", mobileNumber);
        bundle.putString("name", firstName + " " + lastName);
        bundle.putString("subscription_id", subscriptionId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    public static void logLogout(Context context, String subscriptionId) {
        // Uses the custom event name "Logout" instead of a FirebaseAnalytics.Event constant.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("mobile_number", subscriptionId);
        mFirebaseAnalytics.logEvent("Logout", bundle);
    }

    public static void logError(Context context, String className, String type, String details) {
        // The three log lines are attached to the next reported exception, so they must come
        // before logException; that exception is always a RuntimeException with the message
        // "ResponseError", so only these lines tell reports apart.
        Crashlytics.log("Class: " + className);
        Crashlytics.log("Type: " + type);
        Crashlytics.log("Details: " + details);
        Crashlytics.logException(new RuntimeException("ResponseError"));
    }

}
