/*
 * Finishes the image transition run by TransitionRunnable by flagging playback as pending on the
 * owning DocumentaryFragment.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class TransitionEndListener extends AnimatorListenerAdapter
{
	final TransitionRunnable owner;

	TransitionEndListener( TransitionRunnable owner )
	{
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd( Animator animation )
	{
		super.onAnimationEnd( animation );
		// The flag is set before the activity check, so it is recorded even when detached, while
		// restorePlayback runs only with an activity present.
		owner.owner.playbackPending = true;
		if ( owner.owner.getActivity() != null )
			owner.owner.restorePlayback();
	}
}
