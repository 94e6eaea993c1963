/*
 * Wraps the Cast framework's SessionManager for one screen: it reports connection state, builds
 * media metadata and loads it on the receiver, and sets up media route buttons. Session events go
 * to a SessionForwarder, and progress and status events go to ProgressForwarder and
 * ControlForwarder; these read the package-private listener fields and the weak activity reference
 * kept here. attach must run when a screen starts and detach when it stops: session events are
 * dropped until attach fills activityRef, and again after detach clears it. A static playLocally
 * flag, shared by all instances, makes isCasting false while a session stays connected. Many
 * methods are alternate names that delegate to a single implementation.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tv.talbetro.talbetro.widget.CastDialogFactory;

public class CastManager {

    /**
     * Taken from the shared CastContext in the constructor; every connection query asks it for the
     * current session afresh rather than caching the session.
     */
    private SessionManager sessionManager;

    /**
     * When set, attach installs the controller's status callback and detach removes it; both
     * dereference remoteController, so a controller must exist by then.
     */
    private boolean controlEnabled;

    /**
     * Same pairing as controlEnabled, but for the progress callback registered with
     * progressInterval.
     */
    private boolean progressEnabled;

    /**
     * Interval handed to the controller together with the progress callback in attach.
     */
    private long progressInterval;

    /**
     * Built lazily by getRemoteController and replaced by every loadMedia or loadAudio call, so
     * position, duration and playing state follow the most recent load.
     */
    private CastMediaController remoteController;

    /**
     * Each forwarder gets this manager and reads its listener fields when an event arrives, so a
     * listener set later takes effect without registering again.
     */
    private SessionManagerListener<Session> sessionListener = new SessionForwarder(this);

    private CastMediaController.ProgressCallback progressCallback = new ProgressForwarder(this);

    private CastMediaController.StatusListener controlCallback = new ControlForwarder(this);

    /**
     * Package-private so the forwarders can read it; while it is null, progress ticks are dropped.
     */
    ProgressListener progressListener;

    PlaybackListener playbackListener;

    /**
     * Weak so that a finished activity can still be collected; it is null before the first attach
     * and emptied by detach, and SessionForwarder checks both cases.
     */
    WeakReference<Activity> activityRef;

    CastSessionListener sessionCallback;

    public interface ProgressListener {
        void onProgress(long progress, long duration);
    }

    public interface CastSessionListener {
        void onSessionEnding();
        void onSessionStarted(String sessionId);
        void onSessionResumed(boolean wasSuspended);
        void onSessionStartFailed(int statusCode);
        void onSessionStarting();
        void onSessionResuming(String s);
        void onSessionEnded(int error);
        void onSessionSuspended(int reason);
        void onSessionResumeFailed(int error);
    }

    public interface PlaybackListener {
        void onPlay();
        void onPause();
        void onStop();
        void onBuffering();
        void onComplete();
        void onIdle();
    }

    /**
     * Only the session manager is captured here; no activity is held until attach runs.
     */
    public CastManager(Activity activity) {
        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
    }

    public boolean isConnected() {
        return sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().b();
    }

    /**
     * Broader than isConnected: it also accepts a session whose c() returns true.
     */
    public boolean isConnectedOrConnecting() {
        return sessionManager.getCurrentCastSession() != null && (sessionManager.getCurrentCastSession().b()
                || sessionManager.getCurrentCastSession().c());
    }

    /**
     * True only once a controller exists and reports a media status.
     */
    public boolean isRemoteReady() {
        return remoteController != null && remoteController.getMediaStatus() != null;
    }

    /**
     * Empties the activity reference so session callbacks stop forwarding, resets the local-play
     * choice for every instance, and passes sessionListener to sessionManager.b; the remote
     * callbacks are removed only if the flags that added them in attach are still set.
     */
    public void detach() {
        if(activityRef != null) {
            activityRef.clear();
        }
        playLocally = false;
        sessionManager.b(sessionListener);
        if(progressEnabled) {
            remoteController.removeProgressListener(progressCallback);
        }

        if(controlEnabled) {
            remoteController.removeStatusListener(controlCallback);
        }
    }

    /**
     * Replaces any earlier activity reference; it must run before session events can reach the
     * app, because SessionForwarder drops them while activityRef is null or empty.
     */
    public void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        sessionManager.a(sessionListener);
        if(progressEnabled) {
            remoteController.setProgressListener(progressCallback, progressInterval);
        }

        if(controlEnabled) {
            remoteController.setStatusListener(controlCallback);
        }
    }

    /**
     * Builds a controller from the current session's remote media client and caches it; it returns
     * null while there is no session or client, and tries again on the next call.
     */
    public CastMediaController getRemoteController() {
        if(remoteController == null) {
            CastSession castSession = sessionManager.getCurrentCastSession();
            if(castSession != null) {
                RemoteMediaClient client = castSession.getRemoteMediaClient();
                if(client != null) {
                    remoteController = new CastMediaController(client);
                }
            }
        }

        return remoteController;
    }

    /**
     * Returns 0 when no controller exists yet, which callers cannot tell apart from the start of a
     * stream.
     */
    public long getPosition() {
        if(remoteController != null) {
            return remoteController.getApproximateStreamPosition();
        }
        return 0;
    }

    public boolean hasSession() {
        return sessionManager.getCurrentCastSession() != null;
    }

    /**
     * Returns null and changes nothing when view is not a MediaRouteButton; the custom dialog
     * factory is set before the button is wired to the Cast framework.
     */
    public MediaRouteButton attachCastButtonWithDialog(Activity activity, View view){
        if(view instanceof MediaRouteButton) {
            MediaRouteButton button = (MediaRouteButton) view;
            button.setDialogFactory(new CastDialogFactory());
            CastButtonFactory.setUpMediaRouteButton(activity, button);
            return button;
        }
        return null;
    }

    /**
     * The flag goes straight to endCurrentSession as its stop-casting argument.
     */
    public void setMuted(boolean mute) {
        sessionManager.endCurrentSession(mute);
    }

    /**
     * Adds only the metadata fields that are non-null, then replaces remoteController with a fresh
     * one for the current session and loads the item; a current cast session must exist, because
     * getCurrentCastSession() is dereferenced directly.
     */
    public void loadMedia(int type, String title, String subtitle, String date, String imageUrl,
                          int streamType, String contentType, String contentId, long progress) {
        MediaMetadata metadata = new MediaMetadata(type);

        if(title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }

        if(subtitle != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }

        if(date != null) {
            // The date must match dd-MMM-yyyy HH:mm in the device's default locale, so month
            // abbreviations depend on the locale; a string that fails to parse is logged and the
            // broadcast date is left out while the rest still loads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());
            try {
                long timeInMillis = simpleDateFormat.parse(date).getTime();
                // putDate takes a Calendar, so the parsed instant is moved into one in the default
                // time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeInMillis);
                metadata.putDate(MediaMetadata.KEY_BROADCAST_DATE, calendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(imageUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(imageUrl)));
        }

        MediaInfo mediaInfo = new MediaInfo.Builder(contentId)
                .setStreamType(streamType)
                .a(contentType)
                .setMetadata(metadata)
                .build();

        // A new controller is made for every load, discarding any cached one.
        remoteController = new CastMediaController(sessionManager.getCurrentCastSession().getRemoteMediaClient());
        remoteController.load(mediaInfo, true, progress);
    }

    /**
     * Same flow as loadMedia, but fixed to the music-track type, with title and artist fields and
     * no date.
     */
    public void loadAudio(String title, String artist, String imageUrl, int streamType,
                          String contentType, String contentId, long progress) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        if(title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }

        if(artist != null) {
            metadata.putString(MediaMetadata.KEY_ARTIST, artist);
        }

        if(imageUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(imageUrl)));
        }

        MediaInfo mediaInfo = new MediaInfo.Builder(contentId)
                .setStreamType(streamType)
                .a(contentType)
                .setMetadata(metadata)
                .build();

        remoteController = new CastMediaController(sessionManager.getCurrentCastSession().getRemoteMediaClient());
        remoteController.load(mediaInfo, true, progress);
    }

    /**
     * Returns 0 without a controller, as getPosition does.
     */
    public long getDuration() {
        if(remoteController != null) {
            return remoteController.getStreamDuration();
        }
        return 0;
    }

    /**
     * Same as attachCastButtonWithDialog, but the button keeps its own dialog factory.
     */
    public MediaRouteButton attachCastButton(Activity activity, View view) {
        if(view instanceof MediaRouteButton) {
            MediaRouteButton button = (MediaRouteButton) view;
            CastButtonFactory.setUpMediaRouteButton(activity, button);
            return button;
        }
        return null;
    }

    /**
     * Only one session callback is held; a later call here or through either alias replaces it.
     */
    public void setCallback(CastSessionListener callback) {
        sessionCallback = callback;
    }

    /**
     * Set when the user chose to play on this device rather than cast; the choice holds until the
     * screen that made it stops (detach).
     */
    private static boolean playLocally;

    /**
     * Casting means a connected session that the user did not turn down for this item.
     */
    public boolean isCasting() {
        return isConnected() && !playLocally;
    }

    /**
     * Records the user's cast-or-local choice; callers name it four ways.
     */
    public static void setPlayLocally(boolean playLocally) {
        CastManager.playLocally = playLocally;
    }

    public void setLocalPlayback(boolean playLocally) { setPlayLocally(playLocally); }

    public void setCastingActive(boolean playLocally) { setPlayLocally(playLocally); }

    public void setCastPlaying(boolean playLocally) { setPlayLocally(playLocally); }

    // Names callers use for isConnected: a cast device is connected, so casting can be offered.
    public boolean isCastConnected() { return isConnected(); }

    public boolean isSessionActive() { return isConnected(); }

    public boolean isCastAvailable() { return isConnected(); }

    public boolean isEnabled() { return isConnected(); }

    public boolean isCastEnabled() { return isConnected(); }

    public boolean hasCastSession() { return hasSession(); }

    public boolean isMediaLoaded() { return isRemoteReady(); }

    /**
     * False without a controller; otherwise the controller's own isPlaying decides.
     */
    public boolean isPlaying() {
        return remoteController != null && remoteController.isPlaying();
    }

    public boolean isCastPlaying() { return isPlaying(); }

    public boolean isRemotePlaying() { return isPlaying(); }

    public CastMediaController getCastPlayer() { return getRemoteController(); }

    public long getStreamPosition() { return getPosition(); }

    /**
     * The narrowing cast keeps only the low 32 bits, so a position above 2147483647 wraps to a
     * negative number.
     */
    public int getCastPosition() { return (int) getPosition(); }

    public long getStreamDuration() { return getDuration(); }

    public long getCastDuration() { return getDuration(); }

    public void setListener(CastSessionListener callback) { setCallback(callback); }

    /**
     * Replaces the single held callback, as setCallback does; earlier callbacks are not kept.
     */
    public void addSessionListener(CastSessionListener callback) { setCallback(callback); }

    /**
     * start, startTracking, stop and stopTracking map onto attach and detach, so the same
     * start-then-stop pairing applies to them.
     */
    public void start(Activity activity) { attach(activity); }

    public void startTracking(Activity activity) { attach(activity); }

    public void stop() { detach(); }

    public void stopTracking() { detach(); }

    /**
     * All three button aliases install the custom dialog factory.
     */
    public MediaRouteButton bindButton(Activity activity, View view) { return attachCastButtonWithDialog(activity, view); }

    public MediaRouteButton setupCastButton(Activity activity, View view) { return attachCastButtonWithDialog(activity, view); }

    public MediaRouteButton setUpMediaRouteButton(Activity activity, View view) { return attachCastButtonWithDialog(activity, view); }

    /**
     * Ends the cast session, also stopping the receiver app when stopCasting is true.
     */
    public void stopCasting(boolean stopCasting) { setMuted(stopCasting); }

    /**
     * Passes its flag through setMuted to endCurrentSession, as stopCasting does.
     */
    public void setEnabled(boolean stopCasting) { setMuted(stopCasting); }
}
