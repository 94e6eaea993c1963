/*
 * Wraps a cast RemoteMediaClient, passing calls through to it and handing itself to the client
 * when a status or progress listener is set. Client callbacks are forwarded to one app
 * StatusListener and one ProgressCallback, which must be set before the client fires them. The
 * interval given to setProgressListener is kept with the callback and reset to 0 when the callback
 * is removed.
 */
package tv.talbetro.talbetro.util;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastMediaController implements RemoteMediaClient.ProgressListener, RemoteMediaClient.Listener {
    private RemoteMediaClient remoteClient;
    private ProgressCallback progressListener;
    private StatusListener statusListener;
    private long progressIntervalMs;
    /**
     * What this controller last asked the receiver to do: play or pause.
     */
    private boolean playing;

    public CastMediaController(RemoteMediaClient remoteClient) {
        this.remoteClient = remoteClient;
        if (progressListener != null) {
            this.remoteClient.a(this, progressIntervalMs);
        }
        if (statusListener != null) {
            this.remoteClient.a((RemoteMediaClient.Listener) this);
        }
    }

    /**
     * autoPlay also sets the local playing flag, so isPlaying is true right after an autoplay
     * load.
     */
    public void load(MediaInfo mediaInfo, boolean autoPlay, long position) {
        remoteClient.a(mediaInfo, autoPlay, position);
        playing = autoPlay;
    }

    /**
     * The argument is not used; the one stored status listener is cleared whichever listener is
     * passed.
     */
    public void removeStatusListener(StatusListener listener) {
        if (remoteClient != null) {
            remoteClient.b(this);
        }
        statusListener = null;
    }

    public long getApproximateStreamPosition() {
        return remoteClient.a();
    }

    public MediaStatus getMediaStatus() {
        return remoteClient.e();
    }

    public long getStreamDuration() {
        return remoteClient.i();
    }

    public boolean isBuffering() {
        return remoteClient.n();
    }

    public boolean isLoadingNextItem() {
        return remoteClient.o();
    }

    public void play() {
        remoteClient.q();
        playing = true;
    }

    public void pause() {
        remoteClient.r();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seek(long millis) {
        remoteClient.a(millis);
    }

    /**
     * Stores the callback and period, and passes this controller and the period to the client when
     * one is present.
     */
    public void setProgressListener(ProgressCallback listener, long periodInMs) {
        progressListener = listener;
        progressIntervalMs = periodInMs;
        if (remoteClient != null) {
            remoteClient.a(this, periodInMs);
        }
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
        if (remoteClient != null) {
            remoteClient.a((RemoteMediaClient.Listener) this);
        }
    }

    public void removeProgressListener(ProgressCallback listener) {
        if (remoteClient != null) {
            remoteClient.a((RemoteMediaClient.ProgressListener) this);
        }
        progressListener = null;
        progressIntervalMs = 0;
    }

    @Override
    public void c() {
        // Forwards to the stored status listener with no null check, so one must be set while the
        // client can call this; each callback below maps to one StatusListener method in the same
        // way.
        statusListener.onQueueChanged();
    }

    @Override
    public void d() {
        statusListener.onPreloadChanged();
    }

    @Override
    public void e() {
        statusListener.onRequestSent();
    }

    @Override
    public void f() {
        statusListener.onAdBreakChanged();
    }

    @Override
    public void a() {
        statusListener.onStatusChanged();
    }

    @Override
    public void b() {
        statusListener.onMetadataChanged();
    }

    @Override
    public void a(long p, long d) {
        // Forwards p and d to onProgress as position and duration.
        progressListener.onProgress(p, d);
    }

    public interface StatusListener {
        public void onStatusChanged();

        public void onMetadataChanged();

        public void onQueueChanged();

        public void onPreloadChanged();

        public void onRequestSent();

        public void onAdBreakChanged();
    }

    public interface ProgressCallback {
        public void onProgress(long position, long duration);
    }
}
