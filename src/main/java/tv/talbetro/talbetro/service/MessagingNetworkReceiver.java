package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Broadcast receiver for hooking on network events.
 */

class MessagingNetworkReceiver extends BroadcastReceiver {
    final MessagingIDRegistrationService messagingService;

    MessagingNetworkReceiver ( MessagingIDRegistrationService mMessagingService ) {
        this.messagingService = mMessagingService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        // The receiver stays registered until a connectivity broadcast finds the device online;
        // offline broadcasts are ignored.
        if ( NetworkUtils.isOnline ( context ) ) {  //Send a request only if we have a connection.
            messagingService.registerMessagingId ();
            // Unregistering inside onReceive makes this a one-shot retry. Calling it twice on the
            // same receiver throws.
            messagingService.unregisterReceiver ( this );
            messagingService.waitingForNetwork = false;
        }
    }
}
