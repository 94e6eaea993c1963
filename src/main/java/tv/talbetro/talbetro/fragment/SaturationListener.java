/*
 * Updates the host fragment's color matrix so its saturation equals the animated fraction, then
 * applies it to the poster view. A fraction of 0 gives grayscale and 1 gives full color.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.ValueAnimator;
import android.graphics.ColorMatrixColorFilter;

class SaturationListener implements ValueAnimator.AnimatorUpdateListener {
    SaturationListener(TransitionRunnable2 transitionRunnable2) {
        this.owner = transitionRunnable2;
    }

    final TransitionRunnable2 owner;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.host.grayscaleMatrix.setSaturation(animation.getAnimatedFraction());
        owner.host.posterView.setColorFilter(new ColorMatrixColorFilter(owner.host.grayscaleMatrix));
    }
}
