// Stands in for ExoPlayer 2.x's drm.DefaultDrmSessionManager.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    /** ExoPlayer 2.x's DefaultDrmSessionManager.EventListener. */
    public interface EventListener {
    }

    /**
     * Drops all arguments, unlike ExoPlayer's, which opens DRM sessions with them.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener) {
    }
}
