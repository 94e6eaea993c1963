/*
 * One-shot network receiver for RetrieveMessagesService.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Broadcast receiver class for listening for local connection up and down broadcasts.
 */
class RetrieveMessagesNetworkReceiver extends BroadcastReceiver {
    final RetrieveMessagesService retrieveService;

    RetrieveMessagesNetworkReceiver ( RetrieveMessagesService retrieveService ) {
        this.retrieveService = retrieveService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        // Offline broadcasts leave it registered; the first online one requests messages only if
        // the service is still waitingForNetwork, then unregisters and clears that flag either
        // way.
        if ( NetworkUtils.isOnline ( context ) ) {
            if ( retrieveService.waitingForNetwork ) retrieveService.requestMessages ();

            retrieveService.unregisterReceiver ( this );
            retrieveService.waitingForNetwork = false;
        }
    }
}
