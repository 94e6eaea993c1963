/*
 * On a size change, reads the video size back from the player instead of the callback arguments.
 * When both dimensions are non-zero, it fixes the surface holder to that size and requests a new
 * layout.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class VideoSizeHandler implements Player.VideoSizeListener {
    final VideoView videoView;

    VideoSizeHandler(VideoView vv) {
        videoView = vv;
    }

    @Override
    public void onVideoSizeChanged(Player mp, int width, int height) {
        videoView.videoWidth = mp.getVideoWidth();
        videoView.videoHeight = mp.getVideoHeight();
        if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
            videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
            videoView.requestLayout();
        }
    }
}
