/*
 * Runs when the player finishes preparing. It marks the owning VideoView prepared, enables pause
 * and seeking, notifies the view's prepared listener, records the video size and applies any seek
 * position saved before preparation. Playback starts here only when the target state is playing
 * and either the video reports no size or the surface already matches that size.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class PreparedHandler implements Player.PreparedListener {
    final VideoView videoView;

    PreparedHandler(VideoView vv) {
        videoView = vv;
    }

    @Override
    public void onPrepared(Player mp) {
        // 2 = prepared
        videoView.currentState = 2;

        videoView.canPause = true;
        videoView.canSeekBack = true;
        videoView.canSeekForward = true;
        videoView.canSeek = true;

        if (videoView.onPreparedListener != null) {
            videoView.onPreparedListener.onPrepared(videoView.mediaPlayer);
        }

        videoView.videoWidth = mp.getVideoWidth();
        videoView.videoHeight = mp.getVideoHeight();

        int seekToPosition = videoView.seekWhenPrepared;
        if (seekToPosition != 0) {
            videoView.seekTo(seekToPosition);
        }
        
        if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
            // The holder is sized to the video first; if the surface size does not yet match,
            // nothing is started in this call.
            videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);

            // Only go on once the surface already has the video's size
            if (videoView.surfaceWidth == videoView.videoWidth && videoView.surfaceHeight == videoView.videoHeight) {
                // 3 = playing
                if (videoView.targetState == 3) {
                    videoView.start();
                } else if (!videoView.isPlaying() && seekToPosition == 0) {
                    videoView.getCurrentPosition();
                }
            }
        } else if (videoView.targetState == 3) {
            videoView.start();
        }
    }
}
