// Stands in for Play services' Cast SessionManager where no Cast device is ever found, so no session starts.
package com.google.android.gms.cast.framework;

public class SessionManager {
    SessionManager() {
    }

    /** No device, so no session. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    /** addSessionManagerListener: no session event ever comes. */
    public void a(SessionManagerListener<Session> listener) {
    }

    /** removeSessionManagerListener. */
    public void b(SessionManagerListener<Session> listener) {
    }

    /** Ends the current session: there is none. */
    public void endCurrentSession(boolean stopCasting) {
    }
}
