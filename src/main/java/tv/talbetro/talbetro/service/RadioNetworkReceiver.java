/*
 * Pauses and resumes radio playback as connectivity changes, using the service's paused flag so
 * each direction acts once per change and repeated broadcasts in the same state do nothing.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Receiver for network state changes.
 */

class RadioNetworkReceiver extends BroadcastReceiver {
    final RadioPlayerService radioService;

    RadioNetworkReceiver ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        //Network came back up.
        if ( radioService.paused && NetworkUtils.isOnline ( context ) ) {
            radioService.paused = false;

            // Coming back online restarts the stored url; player.a(false) follows when stopping is
            // false, restoring the state saved when the network dropped.
            radioService.startPlayback ( radioService.url );

            if ( !radioService.stopping ) radioService.player.a ( false );
        }
        //Network went down.
        else if ( !radioService.paused && !NetworkUtils.isOnline ( context ) ) {
            // Going offline saves player.a() into stopping, or false with no player, then stops
            // and releases the player and frees the visualizer.
            radioService.paused = true;

            radioService.isPlaying = false;

            if ( radioService.player != null ) {
                radioService.stopping = radioService.player.a ();
                radioService.player.b ( radioService.playerListener );
                radioService.player.stop ();
                radioService.player.release ();
            } else radioService.stopping = false;

            if ( radioService.visualizer != null ) {
                radioService.visualizer.setEnabled ( false );
                radioService.visualizer.release ();
                radioService.visualizer = null;
            }
        }
    }
}
