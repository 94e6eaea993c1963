/*
 * Plays one catch-up item, either streamed from its VodItem or from its local download, and
 * records a streamed item in Recently Watched. onCreateView reads the arguments, wires the
 * toolbar, player controls, cast button, a one-row list and the favourite button, then picks a
 * playback path in loadVideo. The host is cast to VODActivity, which loads licence keys and stores
 * favourites; the licence receiver and the cast session are attached in onStart and released in
 * onStop. PlayerControls calls back into this fragment as playback prepares, fails or asks to
 * retry.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashSet;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.TalbeTroApplication;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.adapter.DownloadListAdapter;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.widget.PlayerControls;
import tv.talbetro.talbetro.widget.VideoView;

/**
 * The player of one catch-up item inside VODActivity: the item streamed (channelItem), or its
 * download (vodItem) when opened from the downloads. A DASH item needs the SDK player; a DRM one
 * first gets its licence key through the host.
 */
public class ChannelDetailsFragment extends Fragment implements PlayerControls.ControlsListener,
        DownloadListAdapter.DownloadClickListener, View.OnClickListener {

    PlayerControls playerControls;
    CastManager playbackSession;
    /**
     * The download of the item; null when it is streamed.
     */
    DownloadItem vodItem;
    /**
     * The streamed item, or null when only a download was given; replaced in onCreateView by a
     * private copy.
     */
    VodItem channelItem;
    VideoView videoView;
    String licenseKey;
    DownloadListAdapter adapter;
    private Button favoriteButton;
    /**
     * Registered in onStart and unregistered in onStop, so it only hears broadcasts while the
     * fragment is started.
     */
    private BroadcastReceiver licenseReceiver = new LicenseKeyReceiver(this);
    private CastManager.CastSessionListener castListener = new PlayerCallback(this);

    /**
     * Everything goes into the arguments so a fragment the system recreates gets it back. At least
     * one of vod and download must be non-null, since onCreateView reads the title from one of
     * them.
     */
    public static ChannelDetailsFragment newInstance(VodItem vod, DownloadItem download, int seekTime,
                                                     boolean fromDownloads, String transitionName) {
        Bundle args = new Bundle();
        args.putParcelable("argVOD", vod);
        args.putParcelable("argDownload", download);
        args.putInt("argSeekTime", seekTime);
        args.putBoolean("argFromDownloads", fromDownloads);
        args.putString("argTransitionName", transitionName);
        ChannelDetailsFragment fragment = new ChannelDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod, container, false);
        Bundle args = getArguments();
        channelItem = args.getParcelable("argVOD");
        vodItem = args.getParcelable("argDownload");

        // The host must be an AppCompatActivity for the toolbar to become its action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View playerLayout = view.findViewById(R.id.layoutPlayer);
        ViewCompat.setTransitionName(playerLayout, args.getString("argTransitionName"));
        videoView = (VideoView) playerLayout.findViewById(R.id.videoView);
        playerControls = new PlayerControls(playerLayout, true, false, this);
        playerControls.hideFullscreenButton();
        String title = channelItem != null ? channelItem.title : vodItem.title;
        activity.getSupportActionBar().setTitle(title);
        playerControls.setVideoName(title);
        if (channelItem != null) {
            playerControls.setSubTitle1(channelItem.date + " " + channelItem.time);
        }

        playbackSession = new CastManager(activity);
        playbackSession.setListener(castListener);
        playbackSession.bindButton(activity, view.findViewById(R.id.buttonScreenCasting));

        ArrayList<VodItem> items = new ArrayList<>();
        if (channelItem != null) {
            // This screen starts no download: the channel screen's list does. It works on its own
            // copy of the item, so the item that list holds keeps its download button.
            Parcel parcel = Parcel.obtain();
            channelItem.writeToParcel(parcel, 0);
            // Rewinds the parcel so the copy is read from the start of the data just written;
            // recycle then returns the parcel to the pool.
            parcel.setDataPosition(0);
            channelItem = VodItem.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            channelItem.downloadable = false;
            items.add(channelItem);
        }
        // With no streamed item the list is empty, so a download alone shows no rows.
        adapter = new DownloadListAdapter(activity, items, new HashSet<Long>(), true, this);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recyclerViewVOD);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);

        favoriteButton = (Button) view.findViewById(R.id.buttonAddToFavorites);
        favoriteButton.setOnClickListener(this);
        updateFavoriteButton();

        // Takes the download path when asked to or when there is no streamed item; e.g. opened
        // with only vodItem, the argument is true even if argFromDownloads was false.
        loadVideo(args.getBoolean("argFromDownloads") || channelItem == null);
        playerControls.setProgress(args.getInt("argSeekTime"));
        return view;
    }

    /**
     * A download and a DASH stream play through the SDK, which cannot play when it failed to
     * start; a DRM stream waits for its licence key.
     */
    private void loadVideo(boolean fromDownloads) {
        // e.g. a streamed non-DASH item gives false and skips the init check; a download gives
        // true.
        boolean sdk = fromDownloads || channelItem.dashMedia;
        if (sdk && ((TalbeTroApplication) getActivity().getApplication()).initFailed) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.error_hss_player_initialize_failed)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else if (fromDownloads) {
            playerControls.setVideoId(vodItem.downloadId, true, true);
        } else if (channelItem.dashMedia && channelItem.licenseKeyUrl != null) {
            playerControls.showProgress();
            ((VODActivity) getActivity()).loadLicenseKey(channelItem.licenseKeyUrl);
        } else {
            // The third argument passes dashMedia on, so a DASH stream without a licence URL
            // reaches this branch with true.
            playerControls.loadVideoUrl(channelItem.url, true, channelItem.dashMedia);
        }
    }

    /**
     * Shows whether the streamed item is a favourite; a download alone has no favourite button.
     */
    public void updateFavoriteButton() {
        favoriteButton.setVisibility(channelItem == null ? View.GONE : View.VISIBLE);
        if (channelItem != null) {
            favoriteButton.setText(channelItem.favorite == 1
                    ? R.string.label_remove_from_favorites : R.string.label_add_to_favorites);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the favourite button uses this listener, and it is visible only with a streamed
        // item, so channelItem is non-null here. Removing asks for confirmation first; adding goes
        // straight to the host.
        if (channelItem.favorite == 1) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_remove_favorite)
                    .setPositiveButton(R.string.yes, new RemoveFavoriteListener(this, 0))
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            ((VODActivity) getActivity()).setFavorite(channelItem, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackSession.attach(getActivity());
        getActivity().registerReceiver(licenseReceiver,
                new IntentFilter("com.talbetro.talbetro.ChannelDetailsFragmentCallback"));
        // When the host already casts an item over a connected session, the listener is told a
        // session started, and HideLoadingRunnable is posted to the video view's queue.
        if (((VODActivity) getActivity()).castItem != null && playbackSession.isConnected()) {
            castListener.onSessionStarted(null);
            videoView.post(new HideLoadingRunnable((VODActivity) getActivity()));
        }
    }

    /**
     * Saves where a streamed item was left, unless its player is idle or still preparing.
     */
    @Override
    public void onPause() {
        super.onPause();
        int state = videoView.getCurrentState();
        // Applies only to a streamed item; a database connection is opened and closed within this
        // call.
        if (channelItem != null && state != -1 && state != 1) {
            SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
            // Type 1 matches the type used in onVideoPrepared, so both update the same record.
            new RecentlyWatchedDao(database).updateProgress(channelItem.id, 1, videoView.getCurrentPosition(),
                    videoView.getDuration());
            database.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart, since unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(licenseReceiver);
        playbackSession.detach();
        playerControls.pause();
    }

    @Override
    public void onItemClick(int position, View v) {
        // The list holds only the current item, so a tap restarts it from the beginning.
        playerControls.setProgress(0);
    }

    /**
     * Left empty: the shown item is a copy with downloadable set to false.
     */
    @Override
    public void onDownloadClick(int position) {
    }

    /**
     * A streamed item is recorded in Recently Watched as type 1 once it plays, with its length.
     */
    @Override
    public void onVideoPrepared() {
        playerControls.setOverlayVisible(false);
        if (channelItem != null) {
            SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
            RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
            // -1 means no record yet, so a new one is added; otherwise only the watch time is
            // refreshed. The duration is written either way, now that the player knows it.
            if (dao.findItemId(channelItem.id, 1) == -1) {
                dao.addVod(channelItem);
            } else {
                dao.updateWatchTime(channelItem.id, 1);
            }
            dao.updateDuration(channelItem.id, 1, videoView.getDuration());
            database.close();
        }
    }

    @Override
    public void onPlayRequested() {
    }

    /**
     * Asks the host for the licence key again, as on the first load.
     */
    @Override
    public void onRetryRequested() {
        ((VODActivity) getActivity()).loadLicenseKey(channelItem.licenseKeyUrl);
    }

    @Override
    public void onPlaybackFailed() {
        // The failure can arrive after the fragment has left its activity; with no activity there
        // is nothing to show a dialog in.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.error_video_not_found)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onPlayStarted() {
    }

    @Override
    public void onVideoCompleted() {
    }

    @Override
    public void onFullscreenRequested() {
    }
}
