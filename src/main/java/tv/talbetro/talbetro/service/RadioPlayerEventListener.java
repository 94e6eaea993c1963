package tv.talbetro.talbetro.service;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Player listener class listens for playback events in order to notify the activity.
 */
class RadioPlayerEventListener implements ExoPlayer.EventListener {
    final RadioPlayerService radioService;

    RadioPlayerEventListener ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void a () {

    }

    @Override
    public void a ( Timeline timeline, Object manifest ) {

    }

    @Override
    public void a ( TrackGroupArray trackGroups, TrackSelectionArray trackSelections ) {

    }

    @Override
    public void a ( boolean isLoading ) {

    }

    @Override
    public void a ( boolean playWhenReady, int playbackState ) {
        if ( playbackState == ExoPlayer.STATE_READY ) {   //The player is ready to play.
            radioService.isPlaying = true;
            // Each successful ready state gives the next error a fresh set of two retries.
            radioService.serviceState = 0;  //Reset the retry counter.

            if ( playWhenReady ) {  //Playing again.
                radioService.scheduleVisualizerSetup ();

                // 21 reports playing and 22 reports paused or ready but not playing.
                radioService.broadcastCallback ( 21 );
            } else
                radioService.broadcastCallback ( 22 );
        }
    }

    @Override
    public void a ( PlaybackParameters playbackParameters ) {
    }

    @Override
    public void a ( ExoPlaybackException error ) {
        //Retry up to twice on a playback error while a stream url is set.
        if ( radioService.serviceState < 2 && radioService.url != null ) {
            // Handler() binds to the calling thread's looper, so this callback must come in on a
            // looper thread.
            Handler retryHandler = new Handler ();
            retryHandler.postDelayed ( new RadioPlayerRetryTask ( this ), 1000 );
        } else radioService.broadcastCallback ( 24 );
    }
}
