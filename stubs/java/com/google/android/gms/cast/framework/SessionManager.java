// Stands in for Play services' Cast SessionManager where no Cast device is ever found, so no session starts.
package com.google.android.gms.cast.framework;

import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CopyOnWriteArrayList<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();

    SessionManager() {
    }

    /** No device, so no session. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    /** addSessionManagerListener. */
    public void a(SessionManagerListener<Session> listener) {
        listeners.addIfAbsent(listener);
    }

    /** removeSessionManagerListener. */
    public void b(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** Ends the current session: there is none. */
    public void endCurrentSession(boolean stopCasting) {
    }
}
