// Stands in for ExoPlayer 2.x's drm.HttpMediaDrmCallback (no licence is ever requested by the stand-in player).
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.Map;

public class HttpMediaDrmCallback {
    public HttpMediaDrmCallback(String defaultUrl, DefaultHttpDataSourceFactory dataSourceFactory,
            Map<String, String> keyRequestProperties) {
    }
}
