// Stands in for Play services' RemoteMediaClient under its shrunk names (none is ever made: no Cast device is found).
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

public abstract class RemoteMediaClient {
    public interface Listener {
        /** onStatusUpdated. */
        void a();

        /** onMetadataUpdated. */
        void b();

        /** onQueueStatusUpdated. */
        void c();

        /** onPreloadStatusUpdated. */
        void d();

        /** onSendingRemoteMediaRequest. */
        void e();

        /** onAdBreakStatusUpdated. */
        void f();
    }

    public interface ProgressListener {
        /** onProgressUpdated. */
        void a(long progressMs, long durationMs);
    }

    /** addProgressListener. */
    public abstract boolean a(ProgressListener listener, long periodMs);

    /** removeProgressListener. */
    public abstract void a(ProgressListener listener);

    /** addListener. */
    public abstract void a(Listener listener);

    /** removeListener. */
    public abstract void b(Listener listener);

    /** load. */
    public abstract void a(MediaInfo mediaInfo, boolean autoplay, long playPositionMs);

    /** getApproximateStreamPosition. */
    public abstract long a();

    /** getMediaStatus. */
    public abstract MediaStatus e();

    /** getStreamDuration. */
    public abstract long i();

    /** isBuffering. */
    public abstract boolean n();

    /** isLoadingNextItem. */
    public abstract boolean o();

    /** play. */
    public abstract void q();

    /** pause. */
    public abstract void r();

    /** seek. */
    public abstract void a(long position);
}
