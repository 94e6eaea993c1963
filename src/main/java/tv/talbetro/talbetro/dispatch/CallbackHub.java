package tv.talbetro.talbetro.dispatch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands messages to the registered listeners; messages sent while none is registered wait in
 * pendingMessages.
 */
class CallbackHub {
    /**
     * Keyed by an object, one listener per key, as a HashMap keeps one value per key.
     */
    final HashMap<Object, Listener> listeners = new HashMap<>();
    final ArrayList<String> pendingMessages = new ArrayList<>();

    interface Listener {
        void onMessage(String message);
    }
}
