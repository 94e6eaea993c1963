/*
 * Reacts to cast session events for the full-screen video fragment by driving its controller:
 * switching between casting and local modes, showing or hiding the progress indicator, and
 * updating the playback position. When a session starts, it hands the fragment's stream URL,
 * title, poster and local playback position to the cast session, so playback continues on the
 * device from the same point. Every callback reads the owner's controller and castSession fields
 * directly, so both must be non-null whenever a callback fires.
 */
package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.NetworkUtils;

class ChannelPlayerCallback implements CastManager.CastSessionListener {

    final VideoFullScreenFragment owner;

    ChannelPlayerCallback(VideoFullScreenFragment owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void onSessionStarted(String deviceName) {
        owner.controller.hideProgressBar();

        // A started session may still be inactive. In that case a network error is shown, but only
        // while the fragment is attached, because getActivity() returns null after it detaches.
        if(owner.castSession.isSessionActive()) {
            // The local video view's current position is used as the start offset, so the cast
            // device resumes where local playback stopped.
            owner.castSession.loadMedia(1, owner.title, "",
                    null, owner.posterUrl,
                    1, "application/x-mpegURL",
                    owner.url, owner.videoView.getCurrentPosition());
            owner.controller.attachCastPlayer(owner.castSession.getCastPlayer());
        } else if(owner.getActivity() != null) {
            NetworkUtils.showNetworkError(owner.getActivity());
        }
    }

    @Override
    public void onSessionStarting() {
        owner.controller.showProgress();
        owner.controller.switchToCasting();
    }

    /**
     * A failed start undoes the switch to casting made in onSessionStarting.
     */
    @Override
    public void onSessionStartFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionStartFailed: ");

        owner.controller.hideProgressBar();
        owner.controller.switchToLocal();
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionResumeFailed: ");
        owner.controller.hideProgressBar();
        owner.controller.switchToLocal();
    }

    @Override
    public void onSessionEnded(int errorType) {
        owner.controller.hideProgressBar();

        NetworkUtils.showNetworkError(owner.getActivity());

        // Only error type 2005 resets the progress bar to zero. Any other value leaves the last
        // progress in place.
        if(errorType == 2005) {
            owner.controller.setProgress(0);
        }
    }

    @Override
    public void onSessionEnding() {
        owner.controller.setCastingPlayState(false);

        // The duration check avoids a division by zero. Progress is on a 0 to 1000 scale; for
        // example, position 30000 and duration 120000 give 30000 * 1000 / 120000 = 250.
        if(owner.castSession.getDuration() != 0L) {
            owner.controller.setProgress((int) (owner.castSession.getPosition() * 1000L / owner.castSession.getDuration()));
        }
    }

    @Override
    public void onSessionResuming(String deviceName) {
        owner.controller.showProgress();
        owner.controller.switchToCasting();
    }

    @Override
    public void onSessionResumed(boolean loading) {
        owner.controller.showControls();
        owner.controller.hideProgressBar();
        // The controller's play/pause state is matched to the resumed session, because the device
        // may have been paused while the app was away.
        owner.controller.setCastingPlayState(owner.castSession.isPlaying());
    }

    @Override
    public void onSessionSuspended(int percentage) {
        owner.controller.hideProgressBar();
    }
}
