package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.activity.DocumentaryActivity;
import tv.talbetro.talbetro.util.CastManager;

/**
 * Relays cast session and playback events to the DocumentaryFragment's player controls.
 */
class PlayerEventListener implements CastManager.CastSessionListener {
    final DocumentaryFragment fragment;

    PlayerEventListener(DocumentaryFragment f) {
        fragment = f;
    }

    @Override
    public void onSessionStarted() {
        // A started or restored session shows the spinner until onPlayerReady hides it.
        fragment.playerControls.showSpinner();
        fragment.playerControls.hideError();
        fragment.playerControls.setPlayEnabled(true);
    }

    @Override
    public void onSessionStartFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionStartFailed: " + error);
        fragment.playerControls.showPlayerError();
        fragment.playerControls.showPlayButton();
        fragment.playerControls.setPlayEnabled(false);
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionResumeFailed: " + error);
    }

    @Override
    public void onSessionRestored(String sessionId) {
        fragment.playerControls.showSpinner();
        fragment.playerControls.hideError();
        fragment.playerControls.setPlayEnabled(true);
    }

    @Override
    public void onPlayerError(int errorCode) {
        fragment.playerControls.showPlayerError();

        // For this error code the progress bar is also reset to the start.
        if (errorCode == 2005) {
            fragment.playerControls.setProgress(0);
        }
    }

    @Override
    public void onBufferingChanged(int level) {
        fragment.playerControls.hideError();
    }

    @Override
    public void onPlaybackStateChanged(boolean isPlaying) {

        fragment.playerControls.showPlayButton();

        fragment.playerControls.hideSpinner();
        // The play control follows the tracker's state, not the isPlaying argument.
        fragment.playerControls.setPlayEnabled(fragment.sessionTracker.isPlaying());

    }

    @Override
    public void onPlayerReady(String sessionId) {

        fragment.playerControls.hideSpinner();

        // Playback is handed to the session only when one is active and a documentary is loaded;
        // it resumes from the local player's current position.
        if (fragment.sessionTracker.isSessionActive() && fragment.currentDocumentary != null) {
            if (fragment.getActivity() != null) {
                ((DocumentaryActivity)fragment.getActivity()).setPlayer(null);
            }

            fragment.sessionTracker.startPlayback(1,
                    fragment.currentDocumentary.url, fragment.currentDocumentary.title, null,
                    fragment.currentDocumentary.imageUrl, 1, "application/x-mpegURL",
                    fragment.currentDocumentary.description, fragment.videoView.getCurrentPosition());

            fragment.playerControls.setPlayEnabled(fragment.sessionTracker.isPlaying());
        }
    }

    @Override
    public void onProgressTick() {

        fragment.playerControls.setPlayEnabled(false);

        // Guards against division by zero before the duration is known. Progress is in
        // thousandths, e.g. position 30000 of 120000 gives 250.
        if (fragment.sessionTracker.getDuration() != 0) {
            fragment.playerControls.setProgress(
                    (int) (fragment.sessionTracker.getPosition() * 1000L
                            / fragment.sessionTracker.getDuration()));
        }

    }
}
