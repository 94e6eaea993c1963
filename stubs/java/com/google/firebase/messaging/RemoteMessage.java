// Stands in for Firebase's RemoteMessage: a message's data pairs (k is getData).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> k() {
        return data;
    }
}
