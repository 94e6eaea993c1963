/*
 * Feeds each value from a ValueAnimator into the fullscreen button's left and right bars as their
 * progress, and redraws the button only while it is visible.
 */
package tv.talbetro.talbetro.widget;

import android.animation.ValueAnimator;
import android.view.View;

class FullscreenAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
	private final MediaFullscreenButton button;


	FullscreenAnimatorListener(MediaFullscreenButton button) {
		this.button = button;
	}


	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		float value = (float) valueAnimator.getAnimatedValue();
		
		button.leftBar.setProgress(value);
		button.rightBar.setProgress(value);

		if (button.getVisibility() == View.VISIBLE) {
			button.invalidate();
		}
	}
}
