// Stands in for ExoPlayer 2.x's ExoPlayer interface: its states and its listener, under both the real and the shrunk callback names.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** The player calls the real names; each hands on to its shrunk name unless overridden. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest) {
            a(timeline, manifest);
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            a(trackGroups, trackSelections);
        }

        default void onLoadingChanged(boolean isLoading) {
            a(isLoading);
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            a(playWhenReady, playbackState);
        }

        default void onPlayerError(ExoPlaybackException error) {
            a(error);
        }

        default void onPositionDiscontinuity() {
            a();
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            a(playbackParameters);
        }

        default void a(Timeline timeline, Object manifest) {
        }

        default void a(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void a(boolean isLoading) {
        }

        default void a(boolean playWhenReady, int playbackState) {
        }

        default void a(ExoPlaybackException error) {
        }

        default void a() {
        }

        default void a(PlaybackParameters playbackParameters) {
        }
    }
}
