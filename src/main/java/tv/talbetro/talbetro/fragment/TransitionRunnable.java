/*
 * Moves and scales the transition image onto the video view's screen position and size over 500 ms
 * while a parallel 500 ms animator restores its color. SaturationUpdateListener handles each color
 * frame, and TransitionEndListener sets playbackPending when the movement ends.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

class TransitionRunnable implements Runnable
{

	/**
	 * Only offset[1] is used, subtracted from the video view's screen Y; X uses the raw screen X.
	 */
	final int[] offset;
	final DocumentaryFragment owner;

	TransitionRunnable( DocumentaryFragment owner, int[] offset )
	{
		this.owner = owner;
		this.offset = offset;
	}

	@Override
	public void run()
	{
		int[] destPos = new int[2];
		owner.videoView.getLocationOnScreen( destPos );

		TransitionEndListener listener = new TransitionEndListener( this );
		SaturationUpdateListener listener1 = new SaturationUpdateListener( this );
		// Both flags are cleared before animating, so only TransitionEndListener sets
		// playbackPending again.
		owner.resumePlayback = false;
		owner.playbackPending = false;

		final ValueAnimator animator = ObjectAnimator.ofFloat( 0.0f, 1.0f );
		animator.setDuration( 500 );
		animator.addUpdateListener( listener1 );
		animator.start();

		// Scale is the ratio of measured sizes; for example, a 1080-pixel-wide video view over a
		// 360-pixel-wide image gives scaleX 3.0, so both views must already be measured.
		owner.transitionImage.animate().translationY( destPos[1] - offset[1] )
				.translationX( destPos[0] )
				.scaleX( (float) owner.videoView.getMeasuredWidth() / owner.transitionImage.getMeasuredWidth() )
				.scaleY( (float) owner.videoView.getMeasuredHeight() / owner.transitionImage.getMeasuredHeight() )
				.setListener( listener )
				.setDuration( 500 )
				.start();
	}
}
