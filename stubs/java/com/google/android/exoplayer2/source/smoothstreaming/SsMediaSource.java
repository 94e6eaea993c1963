// Stands in for ExoPlayer 2.x's source.smoothstreaming.SsMediaSource (no media is read).
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class SsMediaSource implements MediaSource {
    /**
     * Drops all arguments; ExoPlayer's fetches the manifest with them.
     */
    public SsMediaSource(Uri uri, DefaultDataSourceFactory manifestDataSourceFactory, DefaultSsChunkSource.Factory chunkSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
    }
}
