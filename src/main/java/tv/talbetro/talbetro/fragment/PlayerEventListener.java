/*
 * Mirrors cast session events onto the DocumentaryFragment's player controls: starting or resuming
 * shows the spinner and switches to cast mode, and failures hide it and switch back to local
 * playback. When a session starts while a documentary is loaded, the activity's player is cleared
 * and the documentary is loaded on the cast session at the local video's current position, then
 * the cast player is attached to the controls. Ending a session records the cast progress in the
 * controls.
 */
package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.activity.DocumentaryActivity;
import tv.talbetro.talbetro.util.CastManager;

class PlayerEventListener implements CastManager.CastSessionListener {
    final DocumentaryFragment fragment;

    PlayerEventListener(DocumentaryFragment f) {
        fragment = f;
    }

    @Override
    public void onSessionStarting() {
        // A starting or resuming session shows the spinner until onSessionStarted hides it.
        fragment.playerControls.showProgress();
        fragment.playerControls.switchToCasting();
    }

    @Override
    public void onSessionStartFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionStartFailed: " + error);
        fragment.playerControls.hideProgressBar();
        fragment.playerControls.switchToLocal();
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionResumeFailed: " + error);
        fragment.playerControls.hideProgressBar();
        fragment.playerControls.switchToLocal();
    }

    @Override
    public void onSessionResuming(String sessionId) {
        fragment.playerControls.showProgress();
        fragment.playerControls.switchToCasting();
    }

    @Override
    public void onSessionEnded(int errorCode) {
        fragment.playerControls.hideProgressBar();

        // Only code 2005 resets the progress bar to zero; other codes keep the value set in
        // onSessionEnding.
        if (errorCode == 2005) {
            fragment.playerControls.setProgress(0);
        }
    }

    @Override
    public void onSessionSuspended(int level) {
        fragment.playerControls.hideProgressBar();
    }

    @Override
    public void onSessionResumed(boolean isPlaying) {

        fragment.playerControls.showControls();

        fragment.playerControls.hideProgressBar();
        // The play state is read from the session tracker, not from the isPlaying argument.
        fragment.playerControls.setCastingPlayState(fragment.sessionTracker.isPlaying());

    }

    @Override
    public void onSessionStarted(String sessionId) {

        fragment.playerControls.hideProgressBar();

        // Nothing is loaded unless the tracker reports an active session and a documentary is
        // current.
        if (fragment.sessionTracker.isSessionActive() && fragment.currentDocumentary != null) {
            if (fragment.getActivity() != null) {
                ((DocumentaryActivity)fragment.getActivity()).setPlayer(null);
            }

            // Passes the local video's current position so casting continues from where local
            // playback was.
            fragment.sessionTracker.loadMedia(1,
                    fragment.currentDocumentary.title, fragment.currentDocumentary.description, null,
                    fragment.currentDocumentary.imageUrl, 1, "application/x-mpegURL",
                    fragment.currentDocumentary.url, fragment.videoView.getCurrentPosition());

            fragment.playerControls.attachCastPlayer(fragment.sessionTracker.getCastPlayer());
        }
    }

    @Override
    public void onSessionEnding() {

        fragment.playerControls.setCastingPlayState(false);

        // Progress is scaled to thousandths, with 1000L keeping the multiplication in long:
        // position 30000 of duration 120000 gives 250. A zero duration skips the update rather
        // than divide by zero.
        if (fragment.sessionTracker.getDuration() != 0) {
            fragment.playerControls.setProgress(
                    (int) (fragment.sessionTracker.getPosition() * 1000L
                            / fragment.sessionTracker.getDuration()));
        }

    }
}
