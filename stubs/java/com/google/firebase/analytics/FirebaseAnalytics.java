// Stands in for Firebase Analytics: events are written to the log while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static final class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SIGN_UP = "sign_up";
    }

    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Not persisted, unlike Firebase's setting, which outlasts app restarts.
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        // Only logged locally, unlike Firebase, which records events for upload.
        if (enabled) Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
    }
}
