/*
 * Puts the owning VideoView into the error state, both current and target, and reports the error
 * as handled only when the view's error listener exists and returns true.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class ErrorHandler implements Player.ErrorListener {
    final VideoView videoView;

    ErrorHandler(VideoView vv) {
        videoView = vv;
    }

    @Override
    public boolean onError(Player mp, int framework_err, int impl_err) {
        // -1 = error
        videoView.currentState = -1;
        videoView.targetState = -1;
        return videoView.onErrorListener != null && videoView.onErrorListener.onError(videoView.mediaPlayer, framework_err, impl_err);
    }
}
