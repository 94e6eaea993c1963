/*
 * Receives adaptive media source events for a video player. These cover load start, completion,
 * error, upstream discard and changes to the downstream format. Every callback body is empty, so
 * none of these events changes any state.
 */
package tv.talbetro.talbetro.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

class AdaptiveSourceAdapter implements AdaptiveMediaSourceEventListener {
    /**
     * Player given at construction. No callback here reads it.
     */
    final VideoPlayer player;

    AdaptiveSourceAdapter(VideoPlayer player) {
        this.player = player;
    }

    /**
     * The track type and the discarded media range in milliseconds are dropped.
     */
    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

    }

    /**
     * A format switch is not passed to the player, whatever the selection reason.
     */
    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

    }

    /**
     * The request spec, track format and timing of each load that starts are not recorded.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

    }

    @Override
    public void a(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

    }

    /**
     * The IOException and the wasCanceled flag are both ignored here, so load errors are not
     * reported through this adapter.
     */
    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

    }

    @Override
    public void b(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

    }
}
