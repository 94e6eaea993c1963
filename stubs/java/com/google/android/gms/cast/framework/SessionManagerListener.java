// Stands in for Play services' Cast SessionManagerListener under its shrunk method names.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
    /** onSessionStarting. */
    void a(T session);

    /** onSessionStarted. */
    void b(T session, String sessionId);

    /** onSessionStartFailed. */
    void a(T session, int error);

    /** onSessionEnding. */
    void b(T session);

    /** onSessionEnded. */
    void d(T session, int error);

    /** onSessionResuming. */
    void a(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    /** onSessionResumeFailed. */
    void b(T session, int error);

    /** onSessionSuspended. */
    void c(T session, int reason);
}
