/*
 * Reacts to audio focus changes for the radio service's player. Each loss first saves the value of
 * player.a() into the service's stopping flag: a full or transient loss then calls
 * player.a(false), ducking passes .1f, and a full loss also schedules RadioPlayerStopTask to stop
 * the service later. Regaining focus sets the music stream volume on the player and calls
 * player.a(true) only when stopping is true.
 */
package tv.talbetro.talbetro.service;

import android.media.AudioManager;
import android.os.Handler;

/**
 * Listen for callbacks regarding audio focus to stop the player when this happens.
 */

class RadioAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final RadioPlayerService radioService;

    RadioAudioFocusListener ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void onAudioFocusChange ( int focusChange ) {
        if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {    //Pause now and stop the service later on a full loss.
            if ( radioService.player != null ) {
                radioService.stopping = radioService.player.a ();
                radioService.player.a ( false );
            }

            // new Handler() binds to the calling thread's Looper; 30 * 1000 is 30000 ms.
            Handler handler = new Handler ();
            handler.postDelayed ( new RadioPlayerStopTask ( this ), 30 * 1000 );
        } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )     //Pause due other playback starting.
        {
            if ( radioService.player != null ) {
                radioService.stopping = radioService.player.a ();
                radioService.player.a ( false );
            }
        } else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK )     //Lower the volume(Duck)
        {
            if ( radioService.player != null ) {
                radioService.stopping = radioService.player.a ();
                radioService.player.a ( .1f );
            }
        } else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
            if ( radioService.player != null ) {
                try {
                    // The music stream's volume index is passed as is, so index 7 becomes 7.0f;
                    // any exception from these calls is only printed.
                    radioService.player.a ( (float) radioService.audioManager.getStreamVolume ( AudioManager.STREAM_MUSIC ) );

                    if ( radioService.stopping ) radioService.player.a ( true );
                } catch ( Exception e ) {
                    e.printStackTrace ();
                }
            }
        }
    }
}
