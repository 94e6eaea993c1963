// Stands in for ExoPlayer 2.x's source.ExtractorMediaSource (no media is read).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    /** ExoPlayer 2.x's ExtractorMediaSource.EventListener. */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    /**
     * Drops all arguments; ExoPlayer's reads media from the URI with them.
     */
    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    }
}
