/*
 * Delivers one message to every listener registered on the hub, or adds it to the hub's pending
 * messages when no listener is registered.
 */
package tv.talbetro.talbetro.dispatch;

import java.util.ArrayList;

class DispatchTask implements Runnable {
    final CallbackHub queue;
    final String message;

    DispatchTask(CallbackHub callbackHub,String msg) {
        queue = callbackHub;
        this.message = msg;
    }

    @Override
    public void run() {
        if (queue.listeners.size() == 0) {
            // backlog
            queue.pendingMessages.add(message);
            return;
        }

        ArrayList<CallbackHub.Listener> copied = new ArrayList<>(queue.listeners.values());
        // Loops over a copy of the listeners, and an exception thrown by one listener is swallowed
        // so the rest still get the message.
        for (CallbackHub.Listener callback: copied) {
            try {
                callback.onMessage(message);
            } catch (Exception ignore) {}
        }
    }
}
