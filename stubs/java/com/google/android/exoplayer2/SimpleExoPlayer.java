// Stands in for ExoPlayer 2.x's SimpleExoPlayer: decodes nothing; prepare, play, pause, seek, stop and release move it
// through the player states and listener calls, its position advancing while it plays (on the main looper).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    /** ExoPlayer 2.x's SimpleExoPlayer.VideoListener. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long tickedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            for (EventListener l : listeners) l.onLoadingChanged(false);
            setState(STATE_READY);
        }
    };

    SimpleExoPlayer() {
    }

    private void advance() {
        long now = SystemClock.elapsedRealtime();
        // The position is never capped at getDuration and STATE_ENDED is never reached, unlike
        // ExoPlayer, which ends playback at the end of the media.
        if (state == STATE_READY && playWhenReady) positionMs += now - tickedAt;
        tickedAt = now;
    }

    private void setState(int newState) {
        advance();
        state = newState;
        handler.removeCallbacks(tick);
        if (state == STATE_READY && playWhenReady) handler.postDelayed(tick, 1000);
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    /** Buffers the source at once: the listeners see BUFFERING, then READY on the main looper. */
    public void prepare(MediaSource mediaSource) {
        source = mediaSource;
        positionMs = 0;
        handler.removeCallbacks(ready);
        for (EventListener l : listeners) l.onLoadingChanged(true);
        setState(STATE_BUFFERING);
        handler.post(ready);
    }

    /** prepare. */
    public void a(MediaSource mediaSource) {
        prepare(mediaSource);
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        advance();
        playWhenReady = play;
        setState(state);
    }

    /** setPlayWhenReady. */
    public void a(boolean play) {
        setPlayWhenReady(play);
    }

    /** getPlayWhenReady. */
    public boolean a() {
        return playWhenReady;
    }

    /** getBufferedPercentage: all of a ready source, none otherwise. */
    public int b() {
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    public long getCurrentPosition() {
        advance();
        return positionMs;
    }

    /** A prepared source lasts a fixed hour, as no media is read; unknown with no source. */
    public long getDuration() {
        return source != null && state != STATE_IDLE ? 3600000 : C.TIME_UNSET;
    }

    /** getVideoFormat: none, as nothing is decoded. */
    public Format l() {
        return null;
    }

    public void seekTo(long positionMs) {
        advance();
        this.positionMs = Math.max(0, positionMs);
        for (EventListener l : listeners) l.onPositionDiscontinuity();
    }

    public void stop() {
        handler.removeCallbacks(ready);
        source = null;
        if (state != STATE_IDLE) setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacks(ready);
        handler.removeCallbacks(tick);
        listeners.clear();
        source = null;
        state = STATE_IDLE;
    }

    /** addListener. */
    public void a(EventListener listener) {
        listeners.add(listener);
    }

    /** removeListener. */
    public void b(EventListener listener) {
        listeners.remove(listener);
    }

    /** setVideoListener: no frame is decoded, so it is never called. */
    public void b(VideoListener listener) {
    }

    /** setVideoSurfaceHolder, setVideoScalingMode, setVolume: nothing is rendered. */
    public void b(SurfaceHolder holder) {
    }

    public void b(int mode) {
    }

    public void a(float audioVolume) {
    }

    /** getAudioSessionId: unset, as no audio track is opened. */
    public int j() {
        return 0;
    }
}
