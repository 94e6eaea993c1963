/*
 * When the reveal animation ends, marks the host fragment of the given TransitionRunnable2 as
 * playing from cast and restores its player.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RevealEndListener extends AnimatorListenerAdapter
{
	final TransitionRunnable2 owner;

	RevealEndListener( TransitionRunnable2 owner )
	{
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd( Animator animation )
	{
		super.onAnimationEnd( animation );
		// Skipped when the fragment has no activity, so neither the flag nor the player changes
		// then.
		if ( owner.host.getActivity() != null )
		{
			owner.host.playingFromCast = true;
			owner.host.restorePlayer();
		}
	}
}
