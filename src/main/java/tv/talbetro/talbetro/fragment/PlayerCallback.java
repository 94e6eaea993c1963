/*
 * Keeps ChannelDetailsFragment's player controls in step with cast session events. When a session
 * starts on a connected playback session, it sends the current item to the cast player as DASH or
 * HLS. That item is the channelItem, or the VOD item when vodItem is set. Playback begins from the
 * local videoView position, and the cast player is attached afterwards. Starting and resuming show
 * progress and switch to casting. Both failures, suspension and session end hide progress, and
 * both failures and ending switch the controls back to local playback.
 */
package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.util.CastManager;

class PlayerCallback implements CastManager.CastSessionListener {

    final ChannelDetailsFragment fragment;

    PlayerCallback(ChannelDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSessionStarted(String streamUrl) {
        // The controls switch to casting even when the session turns out not to be connected; in
        // that case no media is loaded.
        fragment.playerControls.switchToCasting();
        if (fragment.playbackSession.isConnected()) {
            // With no vodItem set, the channelItem fields are what gets cast.
            if (fragment.vodItem == null) {
                // A DRM item is only sent as DASH when it has a license URL, otherwise it falls
                // back to HLS with the plain stream url.
                if (fragment.channelItem.dashMedia && fragment.channelItem.licenseUrl != null) {
                    // For DASH, the content string joins the stream URL, license URL, license key
                    // URL and access token with commas, in that order. A null part is concatenated
                    // as the text "null".
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.channelItem.title,
                            fragment.channelItem.description,
                            fragment.channelItem.date + " " + fragment.channelItem.time,
                            fragment.channelItem.imageUrl,
                            1,
                            "application/dash+xml",
                            fragment.channelItem.url + ","
                                    + fragment.channelItem.licenseUrl + ","
                                    + fragment.channelItem.licenseKeyUrl + ","
                                    + SessionManager.getInstance(fragment.getActivity()).getAccessToken(),
                            fragment.videoView.getCurrentPosition()
                    );
                } else {
                    // Both formats pass the local videoView position, read at the moment the
                    // session starts.
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.channelItem.title,
                            fragment.channelItem.description,
                            fragment.channelItem.date + " " + fragment.channelItem.time,
                            fragment.channelItem.imageUrl,
                            1,
                            "application/x-mpegURL",
                            fragment.channelItem.url,
                            fragment.videoView.getCurrentPosition()
                    );
                }
            } else {
                // Downloads choose DASH just from a non-null license URL, and their date and time
                // come from the metadata map, where a missing key shows as "null".
                if (fragment.vodItem.onlineLicenseUrl != null) {
                    // For downloads, onlineLicenseUrl and onlineTokenUrl fill the license and
                    // token slots, with the access token appended as it is for channels.
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.vodItem.title,
                            fragment.vodItem.description,
                            fragment.vodItem.metadata.get("metaKeyVodDate") + " "
                                    + fragment.vodItem.metadata.get("metaKeyVodTime"),
                            fragment.vodItem.imageUrl,
                            1,
                            "application/dash+xml",
                            fragment.vodItem.videoUrl + ","
                                    + fragment.vodItem.onlineLicenseUrl + ","
                                    + fragment.vodItem.onlineTokenUrl + ","
                                    + SessionManager.getInstance(fragment.getActivity()).getAccessToken(),
                            fragment.videoView.getCurrentPosition()
                    );
                } else {
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.vodItem.title,
                            fragment.vodItem.description,
                            fragment.vodItem.metadata.get("metaKeyVodDate") + " "
                                    + fragment.vodItem.metadata.get("metaKeyVodTime"),
                            fragment.vodItem.imageUrl,
                            1,
                            "application/x-mpegURL",
                            fragment.vodItem.videoUrl,
                            fragment.videoView.getCurrentPosition()
                    );
                }
            }

            // The cast player is attached only on a connected session and only after loadMedia has
            // been called.
            fragment.playerControls.attachCastPlayer(fragment.playbackSession.getCastPlayer());
            // The host is cast to VODActivity, so this callback assumes that activity. The cast
            // item is cleared only while the fragment is attached.
            if (fragment.getActivity() != null) {
                ((VODActivity) fragment.getActivity()).setCastItem(null);
            }
        }
    }

    @Override
    public void onSessionStarting() {
        fragment.playerControls.showProgress();
        fragment.playerControls.switchToCasting();
    }

    @Override
    public void onSessionStartFailed(int error) {
        // Start and resume failures both drop the spinner and return to local controls; the error
        // code is not used.
        Log.d("ChannelDetailsFragment", "onSessionStartFailed: ");
        fragment.playerControls.hideProgressBar();
        fragment.playerControls.switchToLocal();
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionResumeFailed: ");
        fragment.playerControls.hideProgressBar();
        fragment.playerControls.switchToLocal();
    }

    @Override
    public void onSessionEnded(int error) {
        fragment.playerControls.hideProgressBar();
        // Only error 2005 resets the progress to 0; any other code leaves the progress as it is.
        if (error == 2005) {
            fragment.playerControls.setProgress(0);
        }
    }

    @Override
    public void onSessionResuming(String title) {
        fragment.playerControls.showProgress();
        fragment.playerControls.switchToCasting();
    }

    @Override
    public void onSessionEnding() {
        fragment.playerControls.switchToLocal();
        // The zero check prevents dividing by zero. Progress is the position in thousandths of the
        // duration; for example, 30000 of 120000 gives 250. The 1000L keeps the product in long
        // arithmetic.
        if (fragment.playbackSession.getDuration() != 0) {
            fragment.playerControls.setProgress((int)
                    (fragment.playbackSession.getPosition() * 1000L / fragment.playbackSession.getDuration()));
        }
    }

    @Override
    public void onSessionResumed(boolean playing) {
        // A resumed session rebuilds the cast controls and keeps the local player paused.
        fragment.playerControls.switchToCasting();
        fragment.playerControls.attachCastPlayer(fragment.playbackSession.getCastPlayer());
    }

    @Override
    public void onSessionSuspended(int percentage) {
        // The percentage argument is not used; a suspension only hides the spinner.
        fragment.playerControls.hideProgressBar();
    }

}
