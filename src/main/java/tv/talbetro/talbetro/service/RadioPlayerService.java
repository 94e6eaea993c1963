/*
 * Owns a single streaming audio player for the app's radio. The first start command reads the
 * stream url and the visualizer capture size, builds the player, and registers two receivers: one
 * for connectivity changes and one for the command action. The package-level methods
 * startPlayback, setupVisualizer, scheduleVisualizerSetup and broadcastCallback, and fields such
 * as isPlaying, are open to the helper receivers and listeners constructed with this service.
 * onDestroy tears everything down through releasePlayer, which also gives up audio focus and drops
 * both receivers.
 */
package tv.talbetro.talbetro.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.talbetro.talbetro.R;

/**
 * Plays one audio stream through ExoPlayer, with an optional Visualizer, and is driven by
 * broadcast commands on the "tv.talbetro.talbetro.RadioPlayerServiceAction" action.
 */
public class RadioPlayerService extends Service {
    /**
     * Set on the first start command and cleared in onDestroy, so other code can check whether an
     * instance is live.
     */
    public static boolean isRunning = false;

    SimpleExoPlayer player;
    Visualizer visualizer;

    boolean paused = false;
    String url;
    boolean recordAudioPermitted;
    int captureSize;
    AudioManager audioManager;
    boolean isPlaying;

    int serviceState;

    LocalBroadcastManager broadcastManager;
    public RadioPlayerService() {
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On later start commands a player already exists, so those commands are ignored even when
        // they carry a different url; the receivers are registered only once.
        if (player == null) {
            isRunning = true;
            broadcastManager = LocalBroadcastManager.getInstance(this);
            // Checked once per start; setupVisualizer needs it because a Visualizer requires the
            // RECORD_AUDIO permission.
            recordAudioPermitted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Defaults to 0 when the extra is absent, and 0 keeps setupVisualizer from creating a
            // visualizer.
            captureSize = intent.getIntExtra("serviceVisualizerCaptureSizer", 0);
            url = intent.getStringExtra("extraUrl");
            startPlayback(url);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(commandReceiver, new IntentFilter("tv.talbetro.talbetro.RadioPlayerServiceAction"));
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it is driven by intents and broadcasts.
        return null;
    }

    /**
     * Any previous player and visualizer are released first, so at most one of each exists. The
     * url is not checked, and a null url makes Uri.parse throw.
     */
    void startPlayback(String url) {
        if (player != null) {
            player.b(playerListener);
            player.stop();
            player.release();
            player = null;
            isPlaying = false;
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
                visualizer = null;
            }

        }

        // The single bandwidthMeter field feeds both adaptive track selection and the data source,
        // so both work from one set of transfer measurements.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultLoadControl loadControl = new DefaultLoadControl();

        player =
                ExoPlayerFactory.a(this,
                        new DefaultTrackSelector(trackSelectionFactory),
                        loadControl);

        DefaultDataSourceFactory dataSource = new DefaultDataSourceFactory(
                this,
                Util.a(this, getString(R.string.app_name)),
                bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The two nulls leave the source with no event handler and no listener.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(
                Uri.parse(url),
                dataSource,
                extractorsFactory,
                null,
                null
        );


        player.a(mediaSource);
        player.a(playerListener);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // For any result other than these two, neither call below runs and the new player is left
        // as built; the 0.1f call happens only in the second case.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.a(true);
        } else if (result == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            player.a(0.1f);
            player.a(true);
        }

    }

    /**
     * In the code shown, only onDestroy calls this. Unlike the teardown in startPlayback, it also
     * gives up audio focus, unregisters both receivers and removes any foreground notification.
     */
    private void releasePlayer() {
        if (player != null) {
            player.b(playerListener);
            player.release();
            player = null;
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }

        isPlaying = false;

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(commandReceiver);
        stopForeground(true);
    }

    /**
     * These listeners and receivers are built in field initializers, before any start command, and
     * each holds a reference to this service.
     */
    ExoPlayer.EventListener playerListener = new RadioPlayerEventListener(this);

    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new RadioAudioFocusListener(this);

    private Visualizer.OnDataCaptureListener visualizerListener = new RadioVisualizerListener(this);

    private BroadcastReceiver commandReceiver = new RadioCommandReceiver(this);

    /**
     * Acts only when no visualizer exists. It posts a RadioPlayerStartTask with a 100 ms delay (50
     * * 2) on a Handler bound to the calling thread's looper, so that thread must have one.
     */
    final void scheduleVisualizerSetup() {
        if (visualizer == null) {
            new android.os.Handler().postDelayed(new RadioPlayerStartTask(this),
                    50 * 2);
        }
    }

    /**
     * captureSize is saved even when no visualizer is built, so a later call can reuse it.
     * Building one needs isPlaying true, the permission found at start and a non-zero size.
     */
    void setupVisualizer(int captureSize) {
        this.captureSize = captureSize;
        if (isPlaying && recordAudioPermitted && captureSize != 0) {
            visualizer = new Visualizer(player.j());
            visualizer.setCaptureSize(captureSize);
            // Data arrives at half the maximum capture rate, with waveform capture off and FFT
            // capture on, so the listener receives only FFT data.
            visualizer.setDataCaptureListener(visualizerListener,
                    Visualizer.getMaxCaptureRate() / 2, false, true);
            visualizer.setEnabled(true);
        }
    }

    /**
     * Sent through the local broadcast manager, so only receivers in this process get it.
     * broadcastManager is set in onStartCommand, so this must not run before the first start.
     */
    void broadcastCallback(int action) {
        Intent intent = new Intent();
        intent.setAction("tv.talbetro.talbetro.radioPlayerServiceCallbackAction");
        intent.putExtra("extraServiceCallbackAction", action);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The serviceCommand codes are those of RadioCommandReceiver: 10 plays a new url, 7 (screen
     * shown) turns the visualizer on and re-reports the play state, 8 (screen left) turns the
     * visualizer off and 4 stops. They only take effect while the service is running.
     */
    public static Intent buildPlayIntent(String url) {
        Intent intent = new Intent("tv.talbetro.talbetro.RadioPlayerServiceAction");
        intent.putExtra("serviceCommand", 10);
        intent.putExtra("extraUrl", url);
        return intent;
    }

    public static Intent buildPauseIntent() {
        Intent intent = new Intent("tv.talbetro.talbetro.RadioPlayerServiceAction");
        intent.putExtra("serviceCommand", 7);
        return intent;
    }

    public static Intent buildResumeIntent() {
        Intent intent = new Intent("tv.talbetro.talbetro.RadioPlayerServiceAction");
        intent.putExtra("serviceCommand", 8);
        return intent;
    }

    public static Intent buildStopIntent() {
        Intent intent = new Intent("tv.talbetro.talbetro.RadioPlayerServiceAction");
        intent.putExtra("serviceCommand", 4);
        return intent;
    }

    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    volatile boolean stopping=false;

    /**
     * These extra keys must match the ones onStartCommand reads. If a player is already running,
     * the new url and size are ignored.
     */
    public static void startPlayer(Context context, String url, int captureSize) {
        Intent intent = new Intent(context, RadioPlayerService.class);
        intent.putExtra("extraUrl", url);
        intent.putExtra("serviceVisualizerCaptureSizer", captureSize);
        context.startService(intent);
    }

    private BroadcastReceiver connectivityReceiver = new RadioNetworkReceiver(this);
}
