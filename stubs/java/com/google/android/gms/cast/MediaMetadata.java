// Stands in for Play services' Cast MediaMetadata (no Cast device is found to send it to).
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.Calendar;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_BROADCAST_DATE = "com.google.android.gms.cast.metadata.BROADCAST_DATE";

    public MediaMetadata(int mediaType) {
    }

    /**
     * Keeps nothing, unlike Play services' MediaMetadata, which stores the value under its key.
     */
    public void putString(String key, String value) {
    }

    public void putDate(String key, Calendar value) {
    }

    public void addImage(WebImage image) {
    }
}
