/*
 * Shows a grid of recently watched items of one kind and reopens the chosen item, optionally
 * resuming or casting it. newInstance stores the kind code and item list as arguments, and
 * setupViews uses that code to pick the row layout and column count and to build the adapter and a
 * CastManager. A tap opens channels and radios directly; other items go through CastOptionsDialog
 * and ResumeOptionsDialog, whose results return to onActivityResult. The resume branch rebuilds
 * each screen's model object from the stored EpisodeItem and its metadata strings. The CastManager
 * and the broadcast receiver both live from onStart to onStop.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.activity.DocumentaryActivity;
import tv.talbetro.talbetro.activity.RadiosActivity;
import tv.talbetro.talbetro.activity.SongsActivity;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.activity.WatchMovieActivity;
import tv.talbetro.talbetro.adapter.VideoListAdapter;
import tv.talbetro.talbetro.decoration.GridSpacingDecoration;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.dialog.ResumeOptionsDialog;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;

public class RecentlyWatchedFragment2 extends Fragment implements VideoListAdapter.ItemClickListener
{
	private static final int REQUEST_CAST = 4435;
	private static final int REQUEST_RESUME = 4436;
	private static final String ARG_ITEM_TYPE = "argItemType";
	private static final String ARG_ITEM_LIST = "argItemList";
	private static final String RECENTLY_WATCHED_PAGER_FRAGMENT_CALLBACK =
			"com.talbetro.talbetro.RecentlyWatchedPagerFragmentCallback";

	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private GridSpacingDecoration itemDecoration;
	VideoListAdapter adapter;
	/**
	 * Kind code read from the arguments: 0 is channel, 1 VOD, 2 movie, 3 documentary, 4 song and 5
	 * radio.
	 */
	int itemType;
	/**
	 * Created in setupViews, so it exists by onStart; it is started and stopped along with the
	 * fragment.
	 */
	CastManager castManager;
	/**
	 * Kept so that onSaveInstanceState can detach and dismiss whichever dialog is showing.
	 */
	private CastOptionsDialog castDialog;
	private ResumeOptionsDialog resumeDialog;
	/**
	 * Registered only from onStart to onStop.
	 */
	private BroadcastReceiver callbackReceiver = new DatabaseReceiver(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CAST && resultCode == Activity.RESULT_OK)
		{
			// Connectivity is checked when the dialog answers, not when the item was tapped;
			// without a connection only an error alert is shown.
			if (NetworkUtils.isConnected(getActivity()))
			{
				// A missing flag counts as casting. Choosing not to cast switches the CastManager
				// to local playback.
				boolean cast = data.getBooleanExtra("resultCastVideo", true);

				if (!cast)
					castManager.setPlayLocally(true);

				// everything but channels asks whether to resume first
				if (itemType != 0)
				{
					// The same adapter position and the cast choice are handed to the resume
					// dialog, which is created with REQUEST_RESUME.
					resumeDialog = ResumeOptionsDialog.newInstance(data.getIntExtra("resultTag", 0), cast, this,
							REQUEST_RESUME);
					resumeDialog.show(getFragmentManager(), "ResumeOptions");
				}
				else
				{
					// A channel is rebuilt from its stored id, title and image only; the other
					// Channel fields get empty strings and a zero byte.
					EpisodeItem item = adapter.getItem(data.getIntExtra("resultTag", 0));
					Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
					intent.putExtra("extraChannel", new Channel(item.id, item.title, "", "", item.imageUrl,
							(byte) 0));
					if (cast)
						intent.putExtra("extraCastToDevice", true);
					startActivity(intent);
				}
			}
			else
				new AlertDialog.Builder(getActivity()).setMessage(R.string.error_no_internet)
						.setPositiveButton(R.string.ok, null).show();
		}
		else if (requestCode == REQUEST_RESUME && resultCode == Activity.RESULT_OK)
		{
			if (NetworkUtils.isConnected(getActivity()))
			{
				// resultTag is the adapter position the dialog was created with, and 0 if missing.
				int position = data.getIntExtra("resultTag", 0);
				Intent intent = null;
				EpisodeItem item = adapter.getItem(position);

				// Any kind code not listed here, radio's 5 included, leaves intent null, so
				// nothing is started.
				switch (itemType)
				{
					case 2:
						intent = new Intent(getActivity(), WatchMovieActivity.class);
						// Genre and language ids come from metadata strings through
						// Integer.parseInt, which throws if a value is missing or not numeric. The
						// download flag is true only for the exact string 1.
						intent.putExtra("extraMovie", new Movie2(item.id, item.title,
								Integer.parseInt(item.metadata.get("metaKeyMoiveGenreId")), "", "",
								Integer.parseInt(item.metadata.get("metaKeyMovieLanguageId")), "", 0f, "", "",
								item.imageUrl, "", "", "", item.description, item.url, "", "1".equals(item.metadata
								.get("metaKeyMovieDownloadAllowed"))));
						intent.putExtra("extraCastToDevice", data.getBooleanExtra("resultIsCasting", false));
						// The seek time is the watched position in thousandths of the duration:
						// position 300 of duration 1200 gives 300*1000/1200 = 250. A zero duration
						// or no resume request gives 0, which also avoids dividing by zero.
						if (item.duration == 0 || !data.getBooleanExtra("resultResume", false))
							intent.putExtra("extraSeekTime", 0);
						else
							intent.putExtra("extraSeekTime", (int) (item.position * 1000 / item.duration));
						break;
					case 1:
						VodItem vod = new VodItem(item.id, item.title, item.description,
								item.metadata.get("metaKeyVodDate"), item.metadata.get("metaKeyVodTime"), item.url,
								item.imageUrl, (byte) 0, Integer.parseInt(item.metadata.get("metaKeyVodChannelId")),
								"1".equals(item.metadata.get("metaKeyVODDashMedia")), item.metadata
								.get("metaKeyVODLicenseUrl"), item.metadata.get("metaKeyVODLicenseKeyUrl"),
								"1".equals(item.metadata.get("metaKeyVODDownloadAllowed")));
						// When already casting, the item is loaded on the cast device before the
						// VOD screen opens. It starts at the raw stored position, not the scaled
						// extraSeekTime. Streams other than DASH are sent with the HLS MIME type
						// and the plain URL.
						if (castManager.isCasting())
						{
							long position2 = 0;

							if (item.duration != 0 && data.getBooleanExtra("resultResume", false))
								position2 = item.position;
							// DASH streams carry their license URLs and the access token along with the URL
							if (vod.dashMedia && vod.licenseUrl != null)
								castManager.loadMedia(2, vod.title, vod.description, vod.date + " " + vod.time, vod.imageUrl,
										1, "application/dash+xml", vod.url + "," + vod.licenseUrl + "," + vod
												.licenseKeyUrl + "," + SessionManager.getInstance(getActivity())
												.getAccessToken(),
										position2);
							else
								castManager.loadMedia(2, vod.title, vod.description, vod.date + " " + vod.time, vod.imageUrl,
										1, "application/x-mpegURL", vod.url, position2);
						}
						// The VOD screen is told that it was opened from the recently watched list
						// and gets the transition name for the shared thumbnail.
						intent = new Intent(getActivity(), VODActivity.class);
						intent.putExtra("extraVOD", vod);
						intent.putExtra("extraTransitionName", adapter.getTransitionName(position));
						intent.putExtra("extraCast", data.getBooleanExtra("resultIsCasting", false));
						intent.putExtra("extraFromRecentlyWatched", true);
						if (item.duration == 0 || !data.getBooleanExtra("resultResume", false))
							intent.putExtra("extraSeekTime", 0);
						else
							intent.putExtra("extraSeekTime", (int) (item.position * 1000 / item.duration));
						break;
					case 3:
						// Documentaries and songs are opened by id with their image URL. They use
						// the same scaled seek rule as movies.
						intent = new Intent(getActivity(), DocumentaryActivity.class);
						intent.putExtra("extraInitialDocumentaryId", item.id);
						intent.putExtra("extraImageUrl", item.imageUrl);
						if (item.duration == 0 || !data.getBooleanExtra("resultResume", false))
							intent.putExtra("extraSeekTime", 0);
						else
							intent.putExtra("extraSeekTime", (int) (item.position * 1000 / item.duration));
						break;
					case 4:
						intent = new Intent(getActivity(), SongsActivity.class);
						intent.putExtra("extraInitialSongId", item.id);
						intent.putExtra("extraImageUrl", item.imageUrl);
						if (item.duration == 0 || !data.getBooleanExtra("resultResume", false))
							intent.putExtra("extraSeekTime", 0);
						else
							intent.putExtra("extraSeekTime", (int) (item.position * 1000 / item.duration));
						break;
				}

				// An empty transition name starts the screen plainly. Otherwise the row's
				// thumbnail becomes the shared element; it is looked up again by adapter position,
				// because no view passes through the dialogs.
				if (intent != null)
				{
					String transitionName = adapter.getTransitionName(position);

					if (transitionName.isEmpty())
						startActivity(intent);
					else
					{
						Activity activity = getActivity();
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation
								(activity, ((VideoListAdapter.VideoViewHolder) recyclerView.findViewHolderForAdapterPosition
										(position)).getThumbnail(), transitionName);
						IntentLauncher.startActivity(activity, intent, options.toBundle());
					}
				}
			}
			else
				new AlertDialog.Builder(getActivity()).setMessage(R.string.error_no_internet)
						.setPositiveButton(R.string.ok, null).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_recently_watched_pager, container, false);
		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Before state is saved, each open dialog has this fragment removed as its target and is
		// dismissed, so no dialog is kept across the save pointing back at this instance.
		if (castDialog != null)
		{
			castDialog.setTargetFragment(null, REQUEST_CAST);
			castDialog.dismiss();
		}

		if (resumeDialog != null)
		{
			resumeDialog.setTargetFragment(null, REQUEST_RESUME);
			resumeDialog.dismiss();
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The CastManager is started here and stopped in onStop, and the refresh receiver is
		// registered for the same span.
		castManager.start(getActivity());
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callbackReceiver,
				new IntentFilter(RECENTLY_WATCHED_PAGER_FRAGMENT_CALLBACK));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		castManager.stop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callbackReceiver);
	}

	public static RecentlyWatchedFragment2 newInstance(int itemViewType, ArrayList<EpisodeItem> items)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_ITEM_TYPE, itemViewType);
		bundle.putParcelableArrayList(ARG_ITEM_LIST, items);

		RecentlyWatchedFragment2 fragment = new RecentlyWatchedFragment2();
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Sends a broadcast with no extras, which only started instances receive through their
	 * DatabaseReceiver.
	 */
	public static void notifyCallback(Context context)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RECENTLY_WATCHED_PAGER_FRAGMENT_CALLBACK));
	}

	private void setupViews(View rootView)
	{
		// The arguments must come from newInstance; the kind code and list read here decide every
		// later branch on itemType.
		Bundle bundle = getArguments();
		ArrayList<EpisodeItem> items = bundle.getParcelableArrayList(ARG_ITEM_LIST);
		itemType = bundle.getInt(ARG_ITEM_TYPE);
		int columnCount;

		// Each kind picks its row layout and column resource. Channels and every unlisted code,
		// radio included, use the channel row layout; the unlisted codes use the radio column
		// count.
		if (itemType == 0)
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_channel, items, this);
			columnCount = getResources().getInteger(R.integer.channel_column_count);
		}
		else if (itemType == 1)
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_vod, items, this);
			columnCount = getResources().getInteger(R.integer.vod_column_count);
		}
		else if (itemType == 3)
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_grid, items, this);
			columnCount = getResources().getInteger(R.integer.documentary_recently_watched_column_count);
		}
		else if (itemType == 4)
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_grid, items, this);
			columnCount = getResources().getInteger(R.integer.song_recently_watched_column_count);
		}
		else if (itemType == 2)
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_grid, items, this);
			columnCount = getResources().getInteger(R.integer.movie_column_count);
		}
		else
		{
			adapter = new VideoListAdapter(getActivity(), R.layout.item_recently_watched_channel, items, this);
			columnCount = getResources().getInteger(R.integer.radio_column_count);
		}

		layoutManager = new GridLayoutManager(getActivity(), columnCount);
		itemDecoration = new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.padding_small),
				columnCount);
		// The inflated layout root is itself the RecyclerView, so it is cast directly.
		recyclerView = (RecyclerView) rootView;
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setAdapter(adapter);
		// Built here, once the fragment is attached, because the CastManager needs the activity.
		castManager = new CastManager(getActivity());
	}

	@Override
	public void onItemClick(int position, View view)
	{
		// While casting, a radio first asks to stop casting, and RadioClickListener receives the
		// tapped position. Every other kind goes through CastOptionsDialog.
		if (castManager.isCasting())
		{
			// radios cannot be cast, so casting has to be stopped first
			if (itemType == 5)
			{
				new AlertDialog.Builder(getActivity()).setMessage(R.string.confirmation_stop_chrome_cast)
						.setTitle(R.string.confirmation_stop_chrome_cast_title).setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new RadioClickListener(this, position)).show();
			}
			else
			{
				castDialog = CastOptionsDialog.newInstance(position, this, REQUEST_CAST);
				castDialog.show(getFragmentManager(), "CastOptions");
			}
		}
		else
		{
			// Without casting, channels and radios open directly. All other kinds ask about
			// resuming first, passing false as the cast choice, and leave intent null.
			Intent intent = null;

			if (itemType == 0)
			{
				EpisodeItem item = adapter.getItem(position);
				intent = new Intent(getActivity(), ChannelDetailsActivity.class);
				intent.putExtra("extraChannel", new Channel(item.id, item.title, "", "", item.imageUrl, (byte) 0));
			}
			else if (itemType == 5)
			{
				EpisodeItem item = adapter.getItem(position);

				intent = new Intent(getActivity(), RadiosActivity.class);
				intent.putExtra("extraInitialRadioChannelId", item.id);
			}
			else
			{
				resumeDialog = ResumeOptionsDialog.newInstance(position, false, RecentlyWatchedFragment2.this,
						REQUEST_RESUME);
				resumeDialog.show(getFragmentManager(), "ResumeOptions");
			}

			if (intent != null)
			{
				// Here the tapped view itself becomes the shared element.
				String transitionName = adapter.getTransitionName(position);

				if (transitionName.isEmpty())
					startActivity(intent);
				else
					IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.
							makeSceneTransitionAnimation(getActivity(), view, transitionName).toBundle());
			}
		}
	}
}
