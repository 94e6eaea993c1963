// Stands in for Firebase Instance ID: the token is made on this device, once a process (b is getInstance, c getToken).
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId b() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * Never null, unlike Firebase before registration completes.
     */
    public synchronized String c() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return token;
    }
}
