/*
 * Copies each buffering percentage the player reports into the owning VideoView's bufferPercentage
 * field.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class SeekHandler implements Player.BufferingListener {
    final VideoView videoView;

    SeekHandler(VideoView vv) {
        videoView = vv;
    }

    @Override
    public void onBuffering(Player mp, int percent) {
        videoView.bufferPercentage = percent;
    }
}
