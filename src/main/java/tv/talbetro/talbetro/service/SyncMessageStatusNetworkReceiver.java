/*
 * Waits for connectivity, then runs the service's status sync once.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Network receiver for all network received broadcasts.
 */
class SyncMessageStatusNetworkReceiver extends BroadcastReceiver {
    final SyncMessageStatusService syncService;

    SyncMessageStatusNetworkReceiver ( SyncMessageStatusService syncService ) {
        this.syncService = syncService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        // Offline broadcasts are ignored; on the first online one the sync runs unconditionally,
        // the flag clears and the receiver unregisters through the context passed in.
        if ( NetworkUtils.isOnline ( context ) ) {
            syncService.syncStatus ();
            syncService.waitingForNetwork = false;

            context.unregisterReceiver ( this );
        }
    }
}
