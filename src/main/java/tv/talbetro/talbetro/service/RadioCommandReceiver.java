/*
 * Carries out radio commands sent as an int in the serviceCommand extra, changing
 * RadioPlayerService fields directly and answering through broadcastCallback: 21 after play, 22
 * after pause, 23 after stop. It toggles playback through player.a, sets stopping true on play and
 * false on pause for the focus and network listeners, switches the visualizer with record-audio
 * permission, and rebuilds the player for a new stream url. A missing command (0) or any unlisted
 * number does nothing.
 */
package tv.talbetro.talbetro.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Command broadcast receiver.
 */
class RadioCommandReceiver extends BroadcastReceiver {
    final RadioPlayerService radioService;

    RadioCommandReceiver ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        int serviceCommand = intent.getIntExtra ( "serviceCommand", 0 );

        switch ( serviceCommand ) {
            case 9: //Set the visualizer capture size
                // A missing extra stores 0 as the capture size later visualizer setups use.
                radioService.captureSize = intent.getIntExtra ( "serviceVisualizerCaptureSizer", 0 );
                break;

            case 4: //Stop playback
                radioService.player.stop ();

                radioService.stopSelf ();

                // Callback 23 goes out after stopSelf is requested.
                radioService.broadcastCallback ( 23 );
                break;

            case 5: //Pause
                radioService.broadcastCallback ( 22 );

                radioService.stopping = false;

                radioService.player.a ( false );

                if ( radioService.visualizer != null ) radioService.visualizer.setEnabled ( false );
                break;

            case 6: //Play
                radioService.broadcastCallback ( 21 );

                radioService.stopping = true;

                radioService.player.a ( true );

                if ( radioService.visualizer != null ) radioService.visualizer.setEnabled ( true );
                break;

            case 7: //Audio recording permission granted
                // Permission is checked again here rather than taken from the sender; the
                // visualizer is created on grant only while isPlaying is set.
                if ( ContextCompat.checkSelfPermission ( radioService, Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED ) {
                    radioService.recordAudioPermitted = true;

                    if ( radioService.isPlaying ) {
                        if ( radioService.visualizer == null ) radioService.setupVisualizer ( radioService.captureSize );
                        radioService.visualizer.setEnabled ( true );
                    }
                }

                // Sends 21 or 22 from player.a() whether or not permission was granted.
                if ( radioService.player.a () )
                    radioService.broadcastCallback ( 21 );
                else radioService.broadcastCallback ( 22 );
                break;

            case 8: //Audio recording permission revoked
                // Revoking only disables the visualizer; it is not released here.
                radioService.recordAudioPermitted = false;
                if ( radioService.visualizer != null ) radioService.visualizer.setEnabled ( false );
                break;

            case 10: //Replay with a new stream url
                // Teardown order matches the retry path: player.b with playerListener, stop,
                // release, then the field is cleared and isPlaying reset.
                if ( radioService.player != null ) {
                    radioService.player.b ( radioService.playerListener );
                    radioService.player.stop ();
                    radioService.player.release ();
                    radioService.player = null;

                    radioService.isPlaying = false;
                }

                if ( radioService.visualizer != null ) {
                    radioService.visualizer.setEnabled ( false );
                    radioService.visualizer.release ();
                    radioService.visualizer = null;
                }

                // The new url is stored on the service so later retries and network recovery
                // replay it.
                radioService.url = intent.getStringExtra ( "extraUrl" );
                radioService.startPlayback ( radioService.url );
                break;
        }
    }
}
