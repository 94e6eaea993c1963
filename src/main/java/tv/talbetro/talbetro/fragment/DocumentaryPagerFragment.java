/*
 * Shows a list of documentaries in a RecyclerView and keeps its filtering and selection in step
 * with other screens through broadcasts on a private action string. newInstance packs the list,
 * selected id, language, search query and tab index into arguments, and initViews unpacks them
 * into fields and a new adapter when the view is created. Each static send method broadcasts one
 * value. DocumentaryCallbackReceiver, registered only between onStart and onStop, writes that
 * value back into the fields and refilters or reselects the adapter. Taps on items other than the
 * selected one are passed to the host activity.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.DocumentaryAdapter;
import tv.talbetro.talbetro.decoration.SpacingItemDecoration;
import tv.talbetro.talbetro.model.Documentary;

public class DocumentaryPagerFragment extends Fragment implements DocumentaryAdapter.DocumentaryListener
{

	/**
	 * These keys serve both as argument keys and as intent extra keys; the package-private ones
	 * are read by DocumentaryCallbackReceiver.
	 */
	static final String ARG_CURRENT_ITEM_ID = "argCurrentItemId";
	private static final String ARG_DOCUMENTARY_LIST = "argDocumentaryList";
	static final String ARG_LANGUAGE = "argLanguage";
	static final String ARG_SEARCH_QUERY = "argSearchQuery";
	private static final String ARG_TAB_INDEX = "argTabIndex";

	/**
	 * The send methods and the IntentFilter in onStart must use this same action or broadcasts
	 * never arrive.
	 */
	private static final String CALLBACK_RECEIVER_ACTION = "com.talbetro.talbetro.DocumentaryPagerFragmentCallback";

	private RecyclerView recyclerView;
	/**
	 * These package-private fields are read and written by DocumentaryCallbackReceiver;
	 * currentItemId also blocks clicks on the already selected item.
	 */
	int currentItemId;
	DocumentaryAdapter documentaryAdapter;
	String searchQuery;
	String languageFilter;
	/**
	 * Created once with the fragment, so the same instance is registered in onStart and
	 * unregistered in onStop.
	 */
	private BroadcastReceiver callbackReceiver = new DocumentaryCallbackReceiver(this);

	public DocumentaryPagerFragment()
	{
	}

	/**
	 * A broadcast reaches the fragment only while it is started, because the receiver exists only
	 * between onStart and onStop; anything sent while it is stopped is lost.
	 */
	public static void sendCurrentItemId( Context context, int itemId )
	{
		Intent intent = new Intent( CALLBACK_RECEIVER_ACTION );
		intent.putExtra( ARG_CURRENT_ITEM_ID, itemId );
		context.sendBroadcast( intent );
	}

	public static void sendLanguageFilter( Context context, String language )
	{
		Intent intent = new Intent( CALLBACK_RECEIVER_ACTION );
		intent.putExtra( ARG_LANGUAGE, language );
		context.sendBroadcast( intent );
	}

	/**
	 * putParcelableArrayList requires Documentary to be Parcelable; every key stored here is read
	 * back in initViews.
	 */
	public static DocumentaryPagerFragment newInstance( ArrayList<Documentary> items, int currentItemId, String language, String searchQuery, int tabIndex )
	{
		Bundle args = new Bundle();
		args.putParcelableArrayList( ARG_DOCUMENTARY_LIST, items );
		args.putInt( ARG_CURRENT_ITEM_ID, currentItemId );
		args.putString( ARG_LANGUAGE, language );
		args.putString( ARG_SEARCH_QUERY, searchQuery );
		args.putInt( ARG_TAB_INDEX, tabIndex );
		DocumentaryPagerFragment fragment = new DocumentaryPagerFragment();
		fragment.setArguments( args );
		return fragment;
	}

	public static void sendSearchQuery( Context context, String query )
	{
		Intent intent = new Intent( CALLBACK_RECEIVER_ACTION );
		intent.putExtra( ARG_SEARCH_QUERY, query );
		context.sendBroadcast( intent );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.fragment_documentary_pager, container, false );
		initViews( v );
		return v;
	}

	private void initViews( View view )
	{
		// Requires the arguments set by newInstance; a fragment made with the bare constructor has
		// none, and getArguments returns null.
		Bundle args = getArguments();
		ArrayList<Documentary> documentaries = args.getParcelableArrayList( ARG_DOCUMENTARY_LIST );
		currentItemId = args.getInt( ARG_CURRENT_ITEM_ID );
		searchQuery = args.getString( ARG_SEARCH_QUERY );
		languageFilter = args.getString( ARG_LANGUAGE );
		documentaryAdapter = new DocumentaryAdapter( getActivity(),
				documentaries,
				currentItemId,
				this,
				args.getInt( ARG_TAB_INDEX ) );
		// Filters are applied before the adapter is attached, so the first layout already shows
		// only matching items.
		documentaryAdapter.filterItems( searchQuery, languageFilter );

		recyclerView = (RecyclerView) view.findViewById( R.id.recyclerViewDocumentaries );
		recyclerView.setHasFixedSize( true );
		LinearLayoutManager mLayoutManager = new LinearLayoutManager( getActivity() );
		recyclerView.setLayoutManager( mLayoutManager );
		recyclerView.addItemDecoration( new SpacingItemDecoration( getResources().getDimensionPixelSize( R.dimen.padding_medium ) ) );
		recyclerView.setAdapter( documentaryAdapter );
	}

	@Override
	public void onDocumentaryClick( int position, View view )
	{
		// Negative positions are ignored, and a tap on the item whose id equals currentItemId does
		// nothing, so only a different documentary reaches the activity.
		if ( position >= 0 )
		{
			Documentary item = documentaryAdapter.getItem( position );
			// The host activity must implement DocumentaryClickListener, or the cast below throws
			// ClassCastException.
			if ( item.id != currentItemId )
			{
				((DocumentaryClickListener) getActivity()).onDocumentaryClicked( item, view );
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getActivity().registerReceiver( callbackReceiver, new IntentFilter( CALLBACK_RECEIVER_ACTION ) );
	}

	@Override
	public void onStop()
	{
		super.onStop();
		getActivity().unregisterReceiver( callbackReceiver );
	}

	public interface DocumentaryClickListener
	{
		void onDocumentaryClicked( Documentary clicked, View view );
	}
}
