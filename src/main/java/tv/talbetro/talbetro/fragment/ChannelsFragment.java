/*
 * Shows a searchable grid of TV channels that can be filtered by language, and opens a channel's
 * details screen on tap. The channel and language lists come in as fragment arguments built by
 * newInstance, and setupViews turns them into adapters. Later lists arrive as a local broadcast
 * from notifyCallback. ChannelsUpdateReceiver applies them only while the fragment is between
 * onStart and onStop. Search text and the spinner choice both filter the one ChannelAdapter and
 * scroll back to the top. When casting, a tap goes through CastOptionsDialog, whose answer comes
 * back in onActivityResult before the details screen starts.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.adapter.ChannelAdapter;
import tv.talbetro.talbetro.decoration.GridSpacingDecoration;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.DownloadItem;

public class ChannelsFragment extends BasePlayerFragment implements SearchView.OnQueryTextListener, ChannelAdapter
		.ChannelListener
{
	/**
	 * These keys are shared by the argument bundle and the update broadcast; they are
	 * package-private so ChannelsUpdateReceiver can read the same extras.
	 */
	static final String EXTRA_LANGUAGES = "extraLanguages";
	static final String EXTRA_CHANNELS = "extraChannels";
	private static final String CHANNELS_FRAGMENT_CALLBACK = "com.talbeTro.talbeTro.ChannelsFragmentCallback";
	/**
	 * Request code passed to CastOptionsDialog and matched in onActivityResult to recognise its
	 * answer.
	 */
	private static final int REQUEST_CAST_CHANNEL = 4453;

	private SearchView searchView;
	/**
	 * These package-private views and adapters are read and replaced by ChannelsUpdateReceiver and
	 * SpinnerItemSelectedListener.
	 */
	RecyclerView recyclerView;
	TextView languageLabel;
	Spinner spinner;
	ChannelAdapter channelAdapter;
	ArrayAdapter<String> languageAdapter;
	private GridLayoutManager layoutManager;
	/**
	 * Created with the fragment but registered only from onStart to onStop, so updates sent while
	 * the fragment is stopped are not applied.
	 */
	private BroadcastReceiver callbackReceiver = new ChannelsUpdateReceiver(this);
	private GridSpacingDecoration itemDecoration;

	public ChannelsFragment()
	{
		super(9);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CAST_CHANNEL && resultCode == Activity.RESULT_OK)
		{
			// resultTag carries the adapter position given to CastOptionsDialog in onChannelClick;
			// if the tag is missing, the first channel is used.
			int position = data.getIntExtra("resultTag", 0);
			Channel channel = channelAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
			intent.putExtra("extraChannel", channel);
			// A missing flag counts as casting. Declining the cast sets the static play-locally
			// flag on BasePlayerFragment instead of asking the details screen to cast.
			boolean cast = data.getBooleanExtra("resultCastVideo", true);

			if (!cast)
				BasePlayerFragment.setPlayLocally(true);
			else
				intent.putExtra("extraCastToDevice", true);

			startActivity(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The column count resource is read again so that the grid span and the spacing decoration
		// match the new configuration, for example after rotation.
		layoutManager.setSpanCount(getResources().getInteger(R.integer.channel_column_count));
		itemDecoration.setColumns(getResources().getInteger(R.integer.channel_column_count));

		// The adapter is null when no channel list was supplied, so it is refreshed only when
		// present.
		if (channelAdapter != null)
			channelAdapter.notifyDataSetChanged();

		((Toolbar) getView().findViewById(R.id.toolbar)).setTitleTextAppearance(getActivity(), android.R.style
				.TextAppearance_DeviceDefault_Widget_ActionBar_Title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem item = menu.findItem(R.id.app_bar_search);

		if (item != null)
		{
			searchView = (SearchView) item.getActionView();
			searchView.setQueryHint(getString(R.string.search));
			searchView.setOnQueryTextListener(this);
			// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from covering the screen with a
			// full-screen text editor, so the filtered grid stays visible while typing.
			searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_channels, container, false);
		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The search view exists only after the menu has been created, so it is null until then;
		// on pause it gives up focus.
		if (searchView != null)
			searchView.clearFocus();
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Each text change refilters the channels. With no adapter the method returns false,
		// leaving the event to the search view's default handling.
		if (channelAdapter != null)
		{
			channelAdapter.filterByText(newText);
			recyclerView.scrollToPosition(0);
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Submitting adds nothing, because filtering already happens on every text change.
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Pairs with the unregister in onStop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callbackReceiver,
				new IntentFilter(CHANNELS_FRAGMENT_CALLBACK));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callbackReceiver);
	}

	@Override
	public void onChannelClick(int position)
	{
		// While casting, the tap goes through CastOptionsDialog with this fragment as target, and
		// the chosen channel is started later in onActivityResult.
		if (isCasting())
		{
			CastOptionsDialog dialog = CastOptionsDialog.newInstance(position, this, REQUEST_CAST_CHANNEL);
			dialog.show(getFragmentManager(), "Cast Options");
		}
		else
		{
			Channel channel = channelAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
			intent.putExtra("extraChannel", channel);
			startActivity(intent);
		}
	}

	/**
	 * These BasePlayerFragment callbacks do nothing in this fragment.
	 */
	@Override
	protected void onRetry(long tag)
	{
	}

	@Override
	protected void onStatusChanged(int currentStatus)
	{
	}

	@Override
	protected void onStreamResolved(DownloadItem item)
	{
	}

	/**
	 * The countries fill the language spinner and the channels fill the grid. Either list may be
	 * null, in which case setupViews skips that adapter.
	 */
	public static Fragment newInstance(ArrayList<String> countries, ArrayList<Channel> channels)
	{
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(EXTRA_LANGUAGES, countries);
		bundle.putParcelableArrayList(EXTRA_CHANNELS, channels);

		Fragment fragment = new ChannelsFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Delivers fresh lists to any started ChannelsFragment through ChannelsUpdateReceiver; stopped
	 * fragments do not receive them.
	 */
	public static void notifyCallback(Context context, ArrayList<String> countries, ArrayList<Channel> channels)
	{
		Intent intent = new Intent(CHANNELS_FRAGMENT_CALLBACK);
		intent.putExtra(EXTRA_LANGUAGES, countries);
		intent.putExtra(EXTRA_CHANNELS, channels);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void setupViews(View rootView)
	{
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The toolbar from this layout becomes the activity's action bar, so the search menu built
		// in onCreateOptionsMenu appears on it.
		activity.setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		languageLabel = (TextView) rootView.findViewById(R.id.textViewLanguage);
		spinner = (Spinner) rootView.findViewById(R.id.spinnerLanguage);
		spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
		layoutManager = new GridLayoutManager(activity, getResources().getInteger(R.integer.channel_column_count));
		itemDecoration = new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.padding_medium),
				getResources().getInteger(R.integer.channel_column_count));
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewChannels);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(itemDecoration);

		Bundle bundle = getArguments();
		ArrayList<Channel> channels = bundle.getParcelableArrayList(EXTRA_CHANNELS);
		ArrayList<String> countries = bundle.getStringArrayList(EXTRA_LANGUAGES);

		if (channels != null)
		{
			channelAdapter = new ChannelAdapter(activity, channels, this);
			recyclerView.setAdapter(channelAdapter);
		}

		if (countries != null)
		{
			languageAdapter = new ArrayAdapter<>(activity, R.layout.item_spinner_display, countries);
			languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(languageAdapter);
		}

		// Without this call onCreateOptionsMenu is not invoked, and the search view is never
		// created.
		setHasOptionsMenu(true);
	}
}
