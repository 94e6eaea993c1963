/*
 * Drives a MediaPlayButton from an animator's float value. Rotation is 90 × p. Values above 1 fold
 * back as 2 − p to give both bars' progress, so 1.5 gives rotation 135 and progress 0.5. The view
 * is invalidated only while it is visible.
 */
package tv.talbetro.talbetro.widget;

import android.animation.ValueAnimator;
import android.view.View;

class PlayButtonAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final MediaPlayButton playButton;

    PlayButtonAnimationListener(MediaPlayButton playButton) {
        this.playButton = playButton;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float p = (Float) valueAnimator.getAnimatedValue();
        playButton.rotation = (int) (90 * p);
        p = p > 1? 2 - p : p;
        playButton.leftBar.setProgress(p);
        playButton.rightBar.setProgress(p);

        if (playButton.getVisibility() == View.VISIBLE)
            playButton.invalidate();
    }
}
