/*
 * Marks the owning VideoView as completed, in both its current and target state, when the player
 * reports the end of playback, then forwards the event to the view's completion listener if one is
 * set.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class CompletionHandler implements Player.CompletionListener {
    final VideoView videoView;

    CompletionHandler(VideoView vv) {
        videoView = vv;
    }
    
    @Override
    public void onCompletion(Player mp) {
        // 5 = playback completed
        videoView.currentState = 5;
        videoView.targetState = 5;
        if (videoView.onCompletionListener != null) {
            videoView.onCompletionListener.onCompletion(videoView.mediaPlayer);
        }
    }
}
