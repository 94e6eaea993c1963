/*
 * Waits for connectivity, then requests the new user download sync once.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Network receiver for all received network broadcasts.
 */

class SyncNewUserDownloadNetworkReceiver extends BroadcastReceiver {
    final SyncNewUserDownloadService syncService;

    SyncNewUserDownloadNetworkReceiver ( SyncNewUserDownloadService syncService ) {
        this.syncService = syncService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        // Offline broadcasts leave it registered; the first online one sends the request,
        // unregisters through the given context and clears waitingForNetwork.
        if ( NetworkUtils.isOnline ( context ) ) {
            syncService.requestDownloadSync ();

            context.unregisterReceiver ( this );
            syncService.waitingForNetwork = false;
        }
    }
}
