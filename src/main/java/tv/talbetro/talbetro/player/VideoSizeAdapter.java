/*
 * Passes video size changes from the engine to the app's size listener. It hands over the wrapper
 * and the width and height unchanged.
 */
package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

class VideoSizeAdapter implements MediaPlayer.OnVideoSizeChangedListener {
    final HssMediaPlayer player;
    final Player.VideoSizeListener listener;

    VideoSizeAdapter(HssMediaPlayer player, Player.VideoSizeListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        listener.onVideoSizeChanged(player, width, height);

    }
}
