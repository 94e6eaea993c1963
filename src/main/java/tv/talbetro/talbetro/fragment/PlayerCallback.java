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
    public void onStreamUrl(String streamUrl) {
        // The local player is paused before the stream is handed to the cast session.
        fragment.connectivityWatching.pauseLocalPlayer();
        if (fragment.playbackSession.isConnected()) {
            if (fragment.vodItem == null) {
                // A DRM channel is only sent as DASH when it has an asset id, otherwise it falls
                // back to HLS with the plain stream url.
                if (fragment.channelItem.drmProtected && fragment.channelItem.drmAssetId != null) {
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.channelItem.id,
                            fragment.channelItem.name,
                            fragment.channelItem.date + " " + fragment.channelItem.time,
                            fragment.channelItem.imageUrl,
                            1,
                            "application/dash+xml",
                            fragment.channelItem.streamUrl + ","
                                    + fragment.channelItem.drmAssetId + ","
                                    + fragment.channelItem.drmVariantId + ","
                                    + SessionManager.getInstance(fragment.getActivity()).getAccessToken(),
                            fragment.videoView.getCurrentPosition()
                    );
                } else {
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.channelItem.id,
                            fragment.channelItem.name,
                            fragment.channelItem.date + " " + fragment.channelItem.time,
                            fragment.channelItem.imageUrl,
                            1,
                            "application/x-mpegURL",
                            fragment.channelItem.streamUrl,
                            fragment.videoView.getCurrentPosition()
                    );
                }
            } else {
                // VOD items choose DASH just from a non-null asset id, and their date and time
                // come from the metadata map, where a missing key shows as "null".
                if (fragment.vodItem.drmAssetId != null) {
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.vodItem.contentId,
                            fragment.vodItem.title,
                            fragment.vodItem.metadata.get("metaKeyVodDate") + " "
                                    + fragment.vodItem.metadata.get("metaKeyVodTime"),
                            fragment.vodItem.imageUrl,
                            1,
                            "application/dash+xml",
                            fragment.vodItem.streamUrl + ","
                                    + fragment.vodItem.drmAssetId + ","
                                    + fragment.vodItem.drmVariantId + ","
                                    + SessionManager.getInstance(fragment.getActivity()).getAccessToken(),
                            fragment.videoView.getCurrentPosition()
                    );
                } else {
                    fragment.playbackSession.loadMedia(
                            2,
                            fragment.vodItem.contentId,
                            fragment.vodItem.title,
                            fragment.vodItem.metadata.get("metaKeyVodDate") + " "
                                    + fragment.vodItem.metadata.get("metaKeyVodTime"),
                            fragment.vodItem.imageUrl,
                            1,
                            "application/x-mpegURL",
                            fragment.vodItem.streamUrl,
                            fragment.videoView.getCurrentPosition()
                    );
                }
            }

            fragment.connectivityWatching.showCastDevice(fragment.playbackSession.getDeviceName());
            fragment.connectivityWatching.showCastPlayer();
            // The activity may already be gone, so it is checked before the pending cast item is
            // cleared.
            if (fragment.getActivity() != null) {
                ((VODActivity) fragment.getActivity()).setCastItem(null);
            }
        }
    }

    @Override
    public void onPlaybackStarted() {
        fragment.connectivityWatching.showCastConnecting();
        fragment.connectivityWatching.updateCastButton();
        fragment.connectivityWatching.setLoading(true);
    }

    @Override
    public void onSessionStartFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionStartFailed: ");
        fragment.connectivityWatching.hideCastConnecting();
        fragment.connectivityWatching.resetCastPlayer();
        fragment.connectivityWatching.setLoading(false);
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.d("ChannelDetailsFragment", "onSessionResumeFailed: ");
    }

    @Override
    public void onSessionError(int error) {
        fragment.connectivityWatching.hideCastConnecting();
        // Only error code 2005 resets the progress, and every error hides the connecting
        // indicator.
        if (error == 2005) {
            fragment.connectivityWatching.setProgress(0);
        }
    }

    @Override
    public void onPlaybackPrepared(String title) {
        fragment.connectivityWatching.showCastConnecting();
        fragment.connectivityWatching.updateCastButton();
        fragment.connectivityWatching.setLoading(true);
    }

    @Override
    public void onProgressUpdate() {
        fragment.connectivityWatching.setLoading(false);
        // Progress is kept to 0..1000, for example position 30000 of duration 120000 gives 250.
        // The zero check avoids division by zero, and the long multiply avoids int overflow.
        if (fragment.playbackSession.getDuration() != 0) {
            fragment.connectivityWatching.setProgress((int)
                    (fragment.playbackSession.getPosition() * 1000L / fragment.playbackSession.getDuration()));
        }
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        // Any change of play state rebuilds the cast controls and keeps the local player paused.
        fragment.connectivityWatching.resetCastPlayer();
        fragment.connectivityWatching.pauseLocalPlayer();
        fragment.connectivityWatching.showCastDevice(fragment.playbackSession.getDeviceName());
    }

    @Override
    public void onBufferingChanged(int percentage) {
        fragment.connectivityWatching.updateCastButton();
    }

}
