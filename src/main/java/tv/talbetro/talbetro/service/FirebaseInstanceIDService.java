package tv.talbetro.talbetro.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

import tv.talbetro.talbetro.SessionManager;

/**
 * Called when the messaging token changes. Registration is retried only when a session exists.
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    // Registers the messaging id again for a logged-in user
    @Override
    public void a() {
        if (SessionManager.getInstance(this).isLoggedIn())  {
            MessagingIDRegistrationService.startRegistration(this);
        }
    }
}
