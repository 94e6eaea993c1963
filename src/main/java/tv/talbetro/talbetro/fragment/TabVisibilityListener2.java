/*
 * Shows or hides the owner's left and right arrows as the custom tab layout reports changes at its
 * scroll edges.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

import tv.talbetro.talbetro.widget.CustomTabLayout;

class TabVisibilityListener2 implements CustomTabLayout.ScrollListener
{
	final SongsFragment owner;

	TabVisibilityListener2( SongsFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public void onScrollStartChanged( boolean atStart )
	{
		// The left arrow is visible only while atStart is true and the right only while atEnd is
		// true; hidden arrows use GONE, so they give up their layout space.
		if ( atStart )
		{
			owner.arrowLeft.setVisibility( View.VISIBLE );
		} else
		{
			owner.arrowLeft.setVisibility( View.GONE );
		}

	}

	@Override
	public void onEndReachedChanged( boolean atEnd )
	{
		if ( atEnd )
		{
			owner.arrowRight.setVisibility( View.VISIBLE );
		} else
		{
			owner.arrowRight.setVisibility( View.GONE );
		}
	}
}
