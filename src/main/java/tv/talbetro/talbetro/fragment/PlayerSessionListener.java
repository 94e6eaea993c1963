/*
 * Cast session callbacks for ChannelDetailsFragment2 that keep its player controls in step with
 * the cast state. Starting or resuming shows progress and switches the controls to casting, a
 * failure switches them back to local, and ending or suspending only hides the progress bar. When
 * a session starts while connected and a URL is current, it clears the activity's local player and
 * loads the selected stream on the cast device. It then hands the cast player to the controls.
 */
package tv.talbetro.talbetro.fragment;

import android.util.Log;

import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.util.CastManager;

class PlayerSessionListener implements CastManager.CastSessionListener {

    final ChannelDetailsFragment2 owner;

    PlayerSessionListener(ChannelDetailsFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSessionStarted(String appName) {
        owner.playerControls.hideProgressBar();
        // getActivity() returns null once the fragment is detached, so the local player is cleared
        // only while the fragment is attached.
        if (owner.castManager.isConnected() && owner.currentUrl != null) {
            if (owner.getActivity() != null) {
                ((ChannelDetailsActivity) owner.getActivity()).setPlayer((Player) null);
            }
            // An enabled stream with a language is sent as DASH, with its URL, language, code and
            // session token joined into one comma-separated string. For example, URL U, language
            // en, code c and token T give "U,en,c,T". Any other stream is sent as HLS with the
            // bare URL. Both start at position 0.
            if (owner.streams.get(owner.selectedStreamIndex).enabled && owner.streams.get(owner.selectedStreamIndex).language != null) {
                owner.castManager.loadMedia(2, owner.channel.name, owner.streams.get(owner.selectedStreamIndex).name, null, owner.channel.imageUrl, 2, "application/dash+xml",
                        owner.currentUrl + "," + owner.streams.get(owner.selectedStreamIndex).language + "," + owner.streams.get(owner.selectedStreamIndex).code + "," + SessionManager.getInstance(owner.getActivity()).getToken(), 0L);
            } else {
                owner.castManager.loadMedia(2, owner.channel.name, owner.streams.get(owner.selectedStreamIndex).name, null, owner.channel.imageUrl, 2, "application/x-mpegURL", owner.currentUrl, 0L);
            }
            owner.playerControls.attachCastPlayer(owner.castManager.getCastPlayer());
        }
    }

    @Override
    public void onSessionStarting() {
        owner.playerControls.showProgress();
        owner.playerControls.switchToCasting();
    }

    @Override
    public void onSessionStartFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionStartFailed: " + error);
        owner.playerControls.hideProgressBar();
        owner.playerControls.switchToLocal();
    }

    @Override
    public void onSessionResumeFailed(int error) {
        Log.e("ChannelDetailsFragment", "onSessionResumeFailed: " + error);
        owner.playerControls.hideProgressBar();
        owner.playerControls.switchToLocal();
    }

    @Override
    public void onSessionEnded(int exitCode) {
        owner.playerControls.hideProgressBar();
    }

    @Override
    public void onSessionResuming(String appName) {
        owner.playerControls.showProgress();
        owner.playerControls.switchToCasting();
    }

    @Override
    public void onSessionEnding() {
        owner.playerControls.switchToLocal();
    }

    @Override
    public void onSessionResumed(boolean castEnabled) {
        owner.playerControls.hideProgressBar();
        owner.playerControls.attachCastPlayer(owner.castManager.getCastPlayer());
    }

    @Override
    public void onSessionSuspended(int status) {
        owner.playerControls.hideProgressBar();
    }
}
