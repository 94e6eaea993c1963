/*
 * Listens for load errors from an extractor media source, but the error callback is empty, so such
 * errors are dropped.
 */
package tv.talbetro.talbetro.player;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;

class ExtractorSourceAdapter implements ExtractorMediaSource.EventListener {
    final VideoPlayer player;

    ExtractorSourceAdapter(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onLoadError(IOException error) {
    }
}
