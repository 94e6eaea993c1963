/*
 * Static pass-throughs to FirebaseMessaging and FirebaseInstanceId that take a topic string or
 * return a token string; nothing is stored here.
 */
package tv.talbetro.talbetro.util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmHelper {
    public static void subscribe(String topic) {
        FirebaseMessaging.a().a(topic);
    }

    public static void unsubscribe(String topic) {
        FirebaseMessaging.a().b(topic);
    }

    public static String getToken() {
        return FirebaseInstanceId.b().c();
    }
}
