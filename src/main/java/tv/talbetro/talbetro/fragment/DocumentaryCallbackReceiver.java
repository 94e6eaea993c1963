/*
 * Applies broadcasts sent by DocumentaryPagerFragment's static send methods to that fragment's
 * fields and adapter.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DocumentaryCallbackReceiver extends BroadcastReceiver
{
	final DocumentaryPagerFragment owner;

	DocumentaryCallbackReceiver( DocumentaryPagerFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Extras are checked in order: a search query wins, then a language, and an intent with
		// neither counts as a selection change, using item id 0 when that extra is absent too.
		// Both filter branches pass the stored query and language together, so changing one keeps
		// the other in force.
		if ( intent.hasExtra( DocumentaryPagerFragment.ARG_SEARCH_QUERY ) )
		{
			owner.searchQuery = intent.getStringExtra( DocumentaryPagerFragment.ARG_SEARCH_QUERY );
			owner.documentaryAdapter.filterItems( owner.searchQuery, owner.languageFilter );
		} else if ( intent.hasExtra( DocumentaryPagerFragment.ARG_LANGUAGE ) )
		{
			owner.languageFilter = intent.getStringExtra( DocumentaryPagerFragment.ARG_LANGUAGE );
			owner.documentaryAdapter.filterItems( owner.searchQuery, owner.languageFilter );
		} else
		{
			owner.currentItemId = intent.getIntExtra( DocumentaryPagerFragment.ARG_CURRENT_ITEM_ID, 0 );
			owner.documentaryAdapter.selectById( owner.currentItemId );
		}
	}
}
