package tv.talbetro.talbetro.service;

import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.net.RequestQueueHolder;

/**
 * Task for registering the messaging ID.
 */

class MessagingRegistrationTask implements Runnable {
    final MessagingIDRegistrationService messagingService;

    MessagingRegistrationTask ( MessagingIDRegistrationService messagingService ) {
        this.messagingService = messagingService;
    }

    @Override
    public void run () {
        //Create the request queue instance
        messagingService.requestQueue = RequestQueueHolder.getInstance ( messagingService );

        // Login is checked again here because the session can end between scheduling the task and
        // running it.
        if ( SessionManager.getInstance ( messagingService ).isLoggedIn () ) //We check once again if the user is logged in.
            messagingService.registerMessagingId ();
        else messagingService.stopSelf (); //Not logged in anymore so we stop the service.
    }
}
