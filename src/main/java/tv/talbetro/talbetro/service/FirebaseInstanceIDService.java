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
            // The new token is registered by the service; from the background (API 26+) it can't
            // start, so the flag is cleared and MainActivity registers at its next start.
            getSharedPreferences("tv.talbetro.talbetro.MessageIdRegistrationPreferences", MODE_PRIVATE).edit().putBoolean("MessageIdRegistered", false).apply();
            try {
                MessagingIDRegistrationService.startRegistration(this);
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
