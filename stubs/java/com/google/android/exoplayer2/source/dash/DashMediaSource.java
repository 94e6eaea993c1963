// Stands in for ExoPlayer 2.x's source.dash.DashMediaSource (no media is read).
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class DashMediaSource implements MediaSource {
    /**
     * Drops all arguments; ExoPlayer's fetches the manifest with them.
     */
    public DashMediaSource(Uri uri, DefaultDataSourceFactory manifestDataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
    }
}
