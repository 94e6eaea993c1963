// Stands in for Firebase Messaging's topic calls (a is getInstance, a/b subscribe/unsubscribe): no device is reached.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging a() {
        return instance;
    }

    public void a(String topic) {
    }

    public void b(String topic) {
    }
}
