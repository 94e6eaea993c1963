package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

/**
 * Shows the progress bar while the player buffers.
 */
class VideoInfoListener implements VideoView.InfoCallback {
    final PlayerControls owner;

    VideoInfoListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public boolean onInfo(Player player, int what, int extra) {
        // 701 = buffering start, 702 = buffering end
        if (what == 701) {
            owner.showProgress();
        } else if (what == 702) {
            owner.hideProgressBar();
        }
        // Always false; these controls only show or hide the progress bar.
        return false;
    }
}
