/*
 * Receives Cast SessionManager events for a CastManager and forwards each one to the matching
 * CastSessionListener method. Every forward needs both a session callback and a live activity from
 * the manager's weak reference, so events that arrive before attach, after detach or after the
 * activity is collected are dropped. The start-failure handler also shows an alert for error code
 * 2; when that alert is dismissed, BackPressDismissListener presses back on the activity.
 */
package tv.talbetro.talbetro.util;

import android.app.AlertDialog;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import tv.talbetro.talbetro.R;

class SessionForwarder implements SessionManagerListener<Session> {
    final CastManager controller;

    SessionForwarder(CastManager controller) {
        this.controller = controller;
    }

    /**
     * Start in progress; the session object itself is not passed on.
     */
    @Override
    public void a(Session castSession) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionStarting();
        }
    }

    @Override
    public void onSessionResumed(Session castSession, boolean wasSuspended) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionResumed(wasSuspended);
        }
    }

    /**
     * Start succeeded; only the session id reaches the callback.
     */
    @Override
    public void b(Session castSession, String sessionId) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionStarted(sessionId);
        }
    }

    /**
     * Suspension, with the reason code forwarded unchanged.
     */
    @Override
    public void c(Session castSession, int reason) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionSuspended(reason);
        }
    }

    /**
     * End in progress.
     */
    @Override
    public void b(Session castSession) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionEnding();
        }
    }

    /**
     * End finished, with its error code.
     */
    @Override
    public void d(Session castSession, int error) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionEnded(error);
        }
    }

    @Override
    public void a(Session castSession, int errorCode) {
        // on status 2, tell the user there is no internet and go back once the dialog closes
        if(errorCode == 2 && controller.activityRef != null && controller.activityRef.get() != null) {
            // The builder gets the live activity; show returns the AlertDialog, and the dismiss
            // listener set on it fires for the OK button and for any other way the dialog closes.
            new AlertDialog.Builder(controller.activityRef.get())
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.ok, null)
                    .show()
                    .setOnDismissListener(new BackPressDismissListener(this));
        }
        // This runs for every error code, including 2, so for code 2 the callback is told as well
        // as the alert being shown.
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionStartFailed(errorCode);
        }
    }

    /**
     * Resume in progress; the string argument is passed on as is.
     */
    @Override
    public void a(Session castSession, String s) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionResuming(s);
        }
    }

    /**
     * Resume failed, with its error code.
     */
    @Override
    public void b(Session castSession, int error) {
        if (controller.sessionCallback != null && controller.activityRef != null
                && controller.activityRef.get() != null){
            controller.sessionCallback.onSessionResumeFailed(error);
        }
    }
}
