/*
 * On each frame of TransitionRunnable's 0-to-1 animator, sets the saturation of the owner's shared
 * matrix to the animated fraction, fading the transition image from gray at 0 to full color at 1.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.ValueAnimator;
import android.graphics.ColorMatrixColorFilter;

class SaturationUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
	final TransitionRunnable owner;

	SaturationUpdateListener( TransitionRunnable owner )
	{
		this.owner = owner;
	}

	@Override
	public void onAnimationUpdate( ValueAnimator animation )
	{
		owner.owner.grayscaleMatrix.setSaturation( animation.getAnimatedFraction() );
		// A new filter is built every frame because ColorMatrixColorFilter copies the matrix when
		// it is constructed.
		owner.owner.transitionImage.setColorFilter( new ColorMatrixColorFilter( owner.owner.grayscaleMatrix ) );
	}
}
