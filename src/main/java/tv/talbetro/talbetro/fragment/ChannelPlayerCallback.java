package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Drives the full-screen player's controller from cast session events.
 */
class ChannelPlayerCallback implements CastManager.CastSessionListener {

    final VideoFullScreenFragment owner;

    ChannelPlayerCallback(VideoFullScreenFragment owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void onPlayerReady(String deviceName) {
        owner.controller.hideLoading();

        if(owner.castSession.isSessionActive()) {
            // Resumes casting at the local video's current position.
            owner.castSession.castVideo(1, owner.title, "",
                    null, owner.posterUrl,
                    1, "application/x-mpegURL",
                    owner.url, owner.videoView.getCurrentPosition());
            owner.controller.setPlaying(owner.castSession.isPlaying());
        }

        if(owner.getActivity() != null) {
            NetworkUtils.showNetworkError(owner.getActivity());
        }
    }

    @Override
    public void onSessionStarted() {
        owner.controller.showBuffering();
        owner.controller.hideBuffering();
        owner.controller.setPlaying(true);
    }

    @Override
    public void onSessionStartFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionStartFailed: ");

        owner.controller.clearError();
        owner.controller.showControls();
        owner.controller.setPlaying(false);
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionResumeFailed: ");
    }

    @Override
    public void onPlayerError(int errorType) {
        owner.controller.clearError();

        NetworkUtils.showNetworkError(owner.getActivity());

        if(errorType == 2005) {
            owner.controller.setProgress(0);
        }
    }

    @Override
    public void onProgressTick() {
        owner.controller.setPlaying(false);

        // Guards the division when the duration is not yet known; progress is in thousandths of
        // the duration.
        if(owner.castSession.getDuration() != 0L) {
            owner.controller.setProgress((int) (owner.castSession.getPosition() * 1000L / owner.castSession.getDuration()));
        }
    }

    @Override
    public void onSessionRestored(String deviceName) {
        owner.controller.showBuffering();
        owner.controller.hideBuffering();
        owner.controller.setPlaying(true);
    }

    @Override
    public void onPlaybackStateChanged(boolean loading) {
        owner.controller.showControls();
        owner.controller.hideLoading();
        owner.controller.setPlaying(owner.castSession.isPlaying());
    }

    @Override
    public void onBufferingChanged(int percentage) {
        owner.controller.hideBuffering();
    }
}
