/*
 * Shows the user's downloads in three groups: pending items as rows built by hand inside a linear
 * layout, and completed VOD and movie items in two horizontal recycler lists. initViews loads
 * everything from the local SQLite database when the view is created. onStart and onStop start and
 * stop the cast manager and register or unregister receivers for download-service callbacks and
 * count updates. Pause, resume and remove actions are sent as numbered commands to
 * DownloadVideoService through the local broadcast manager. Deletions also update the download,
 * server-sync and count tables and then start DownloadSyncService. The space-usage and count
 * labels are recomputed from the in-memory item lists, the download manager and the mounted
 * storage volumes.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.File;
import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.DownloadHistoryActivity;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.activity.WatchMovieActivity;
import tv.talbetro.talbetro.adapter.DownloadsAdapter;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadCountDataAccess;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.decoration.SpaceItemDecoration;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.model.DownloadCounts;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.service.DownloadSyncService;
import tv.talbetro.talbetro.service.DownloadVideoService;
import tv.talbetro.talbetro.service.ExpiredDownloadService;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.StorageUtils;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class DownloadsFragment extends Fragment implements DownloadsAdapter.DownloadActionListener {

    /**
     * Set in initViews. It is used both to send commands to DownloadVideoService and to register
     * this fragment's receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both receivers are created together with the fragment, registered in onStart and
     * unregistered in onStop with the same instances.
     */
    private BroadcastReceiver downloadCallbackReceiver = new DownloadProgressReceiver(this);
    private BroadcastReceiver countUpdateReceiver = new DatabaseReloadReceiver(this);

    /**
     * Taken from HSSAgent in initViews; every size, progress and deletion lookup goes through it.
     */
    HSSDownloadManager downloadManager;

    // current downloads
    LinearLayout currentDownloadsLayout;
    /**
     * Maps each pending item's downloadId to its row view in currentDownloadsLayout. loadDownloads
     * replaces it with a new map on every reload.
     */
    LongSparseArray<View> currentDownloadViews;

    // downloaded videos
    RecyclerView downloadedVodList;
    RecyclerView downloadedMoviesList;

    private TextView vodDownloadsText;
    private TextView vodAvailableText;
    private TextView movieDownloadsText;
    private TextView movieAvailableText;
    private TextView usedSpaceText;
    private TextView availableSpaceText;
    private ProgressBar spaceUsageBar;

    private View moviesHeader;

    /**
     * The VOD adapter is built with type 1 and the movie adapter with type 0. These values match
     * the listType, action and type checks in the click handlers.
     */
    DownloadsAdapter vodAdapter;
    DownloadsAdapter movieAdapter;

    /**
     * Pending downloads, each shown as a row built by hand rather than through an adapter.
     */
    ArrayList<DownloadItem> downloadingItems;
    private ArrayList<DownloadItem> vodItems;
    private ArrayList<DownloadItem> movieItems;

    private CastManager castManager;

    /**
     * Refreshed on every onStart, before refreshSpaceUsage iterates over it.
     */
    private ArrayList<StorageUtils.ParcelableState> storageVolumes;

    /**
     * Holds the widgets of one pending-download row and turns its pause and remove buttons into
     * service commands for that row's item.
     */
    class DownloadViewHolder implements View.OnClickListener {

        ImageLoaderImageView thumbnail;
        TextView nameText;
        TextView subtitleText;
        TextView statusText;
        ProgressBar progressBar;

        ImageButton pauseButton;
        ImageButton removeButton;

        DownloadItem item;

        /**
         * The view must come from the item_downloads_downloading layout, because every child is
         * looked up by id without a null check.
         */
        DownloadViewHolder(View view, DownloadItem item) {
            super();

            this.thumbnail = (ImageLoaderImageView) view.findViewById(R.id.imageView);
            this.nameText = (TextView) view.findViewById(R.id.textViewName);
            this.subtitleText = (TextView) view.findViewById(R.id.textViewSubtitle);
            this.statusText = (TextView) view.findViewById(R.id.textViewStatus);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            this.pauseButton = (ImageButton) view.findViewById(R.id.buttonPause);
            this.removeButton = (ImageButton) view.findViewById(R.id.buttonRemove);

            this.item = item;

            this.pauseButton.setOnClickListener(this);
            this.removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonPause:
                    // toggle between paused (status 1) and resumed (status 3)
                    if (this.item.status != 1) {
                        this.item.status = 1;
                        pauseButton.setImageResource(R.drawable.ic_download);

                        DownloadVideoService.sendCommand(localBroadcastManager, 2,
                                this.item.downloadId);
                    } else {
                        this.item.status = 3;
                        pauseButton.setImageResource(R.drawable.ic_pause_download);

                        DownloadVideoService.sendCommand(localBroadcastManager, 3,
                                this.item.downloadId);
                    }
                    break;

                case R.id.buttonRemove:
                    // Command 4 is sent for this item, but the row view is not removed here.
                    DownloadVideoService.sendCommand(localBroadcastManager, 4,
                            this.item.downloadId);
                    break;


            }
        }

    }


    /**
     * Handles the choice made in CastOptionsDialog, which onItemClick opens with request code 223
     * for VOD and 224 for movies. resultTag carries back the adapter position passed to the
     * dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 223 && resultCode == Activity.RESULT_OK) {
            int tag = data.getIntExtra("resultTag", 0);
            DownloadItem item = this.vodAdapter.getItem(tag);

            // resultCastVideo defaults to true when the extra is missing, so casting is assumed.
            if(data.getBooleanExtra("resultCastVideo", true)) {
                // Media is loaded only while the cast manager is connected; otherwise nothing is
                // sent and the VOD activity still opens.
                if (this.castManager.isConnected()) {
                    // DRM items are sent as DASH with the media URL, license URL, DRM headers and
                    // access token joined by commas into one string; items without a license URL
                    // are sent as a plain HLS URL.
                    if (item.licenseUrl != null) {
                        this.castManager.loadMedia(2, item.title, item.subtitle,
                                (String) item.metadata.get("metaKeyVodDate") + " " + (String) item.metadata.get("metaKeyVodTime"),
                                item.posterUrl,
                                1, "application/dash+xml",
                                item.mediaUrl + "," +
                                    item.licenseUrl + "," +
                                    item.drmHeaders + "," +
                                    SessionManager.getInstance(getActivity()).getAccessToken(), 0L);

                    } else {
                        this.castManager.loadMedia(2, item.title, item.subtitle,
                                (String) item.metadata.get("metaKeyVodDate") + " " + (String) item.metadata.get("metaKeyVodTime"),
                                item.posterUrl,
                                1, "application/x-mpegURL", item.mediaUrl,
                                0L);
                    }
                }

            } else {
                this.castManager.setLocalPlayback(true);
            }

            // Both branches reach this point, so the VOD activity always opens with extraCast set
            // to true and playback starting at zero.
            Intent vodIntent = new Intent(getActivity(), VODActivity.class);
            vodIntent.putExtra("extraDownload", item);
            vodIntent.putExtra("extraSeekTime", 0);
            vodIntent.putExtra("extraFromRecentlyWatched", true);
            vodIntent.putExtra("extraCast", true);

            startActivity(vodIntent);

        } else if(requestCode == 224 && resultCode == Activity.RESULT_OK) {
            int tag = data.getIntExtra("resultTag", 0);
            DownloadItem item = this.movieAdapter.getItem(tag);

            // For movies, nothing is loaded here. The cast or local choice is passed to
            // WatchMovieActivity through extraCastToDevice.
            if(data.getBooleanExtra("resultCastVideo", true)) {
                Intent movieIntent = new Intent(getActivity(), WatchMovieActivity.class);

                movieIntent.putExtra("extraDownload", item);
                movieIntent.putExtra("extraCastToDevice", true);

                startActivity(movieIntent);
            } else {
                this.castManager.setLocalPlayback(true);

                Intent movieIntent = new Intent(getActivity(), WatchMovieActivity.class);

                movieIntent.putExtra("extraDownload", item);
                movieIntent.putExtra("extraCastToDevice", false);

                startActivity(movieIntent);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);

        // All data loading happens in initViews, so the lists and counts are rebuilt each time the
        // view is recreated.
        initViews(view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_downloads, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete-all asks for confirmation first, and the positive button is handled by
        // ActionClickListener.
        if(item.getItemId() == R.id.actionDeleteAllDownloads) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_delete_all_downloads)
                    .setPositiveButton(R.string.yes, new ActionClickListener(this))
                    .setNegativeButton(R.string.no, null)
                    .show();

            return true;

        } else if(item.getItemId() == R.id.actionDownloadHistory) {
            // The history item does not return true, so it also falls through to the superclass.
            startActivity(new Intent(getActivity(), DownloadHistoryActivity.class));

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This relies on initViews having created castManager and localBroadcastManager, which
        // onCreateView guarantees before onStart.
        this.castManager.start(getActivity());
        // Storage volumes must be loaded before refreshSpaceUsage, which iterates over them and
        // would fail on a null list.
        this.storageVolumes = StorageUtils.getStorageVolumes();

        getActivity().startService(new Intent(getActivity(), ExpiredDownloadService.class));

        refreshSpaceUsage();

        // The receivers are registered only after the first space refresh, so callbacks update
        // views that are already filled.
        this.localBroadcastManager.registerReceiver(this.downloadCallbackReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCallback"));
        this.localBroadcastManager.registerReceiver(this.countUpdateReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadCountUpdate"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping mirrors onStart: the cast manager is stopped and both receivers are
        // unregistered while the fragment is not visible.
        this.castManager.stop();

        this.localBroadcastManager.unregisterReceiver(this.downloadCallbackReceiver);
        this.localBroadcastManager.unregisterReceiver(this.countUpdateReceiver);
    }

    /**
     * Clears every download in a fixed order. First, each completed item is marked with status 3
     * for server sync, the counts are lowered, the labels are refreshed and the download table is
     * cleared, all while the database is open. Then pending downloads get remove commands, the
     * manager deletes everything, and the in-memory lists and rows are cleared.
     */
    final void clearAllDownloads() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        for(int i = 0; i < this.vodAdapter.getItemCount(); ++i) {
            DownloadItem item = this.vodAdapter.getItem(i);
            (new DownloadServerSyncDao(database)).saveDownloadStatus(item.serverId, item.downloadId, 3);
        }

        for(int i = 0; i < this.movieAdapter.getItemCount(); ++i) {
            DownloadItem item = this.movieAdapter.getItem(i);
            (new DownloadServerSyncDao(database)).saveDownloadStatus(item.serverId, item.downloadId, 3);
        }

        // Counts drop by the adapter sizes; for example, 3 VOD and 2 movie items give
        // addVodCount(-3) and addMovieCount(-2).
        DownloadCountDataAccess countDataAccess = new DownloadCountDataAccess(database);
        countDataAccess.addVodCount(-this.vodAdapter.getItemCount());
        countDataAccess.addMovieCount(-this.movieAdapter.getItemCount());
        // refreshCounts needs the open database, so it runs before the close below.
        refreshCounts(database);

        (new DownloadDataAccess(database)).clear();

        database.close();

        // Remove commands go to the service for each pending item before the download manager
        // deletes everything.
        for(int i = 0; i < this.downloadingItems.size(); ++i) {
            DownloadItem item = this.downloadingItems.get(i);

            DownloadVideoService.sendCommand(localBroadcastManager,
                    4, item.downloadId);
        }

        this.downloadManager.deleteAllDownloads();

        this.vodAdapter.clearItems();
        this.movieAdapter.clearItems();
        this.downloadingItems.clear();

        // Each tracked row is removed by its key, and then the whole pending section is hidden.
        if(this.currentDownloadViews != null) {
            for (int i = 0; i < this.currentDownloadViews.size(); i++) {
                this.currentDownloadsLayout.removeView(this.currentDownloadViews.get(
                        this.currentDownloadViews.keyAt(i)));
            }
        }
        this.currentDownloadsLayout.setVisibility(View.GONE);

        (new Handler()).postDelayed(new RefreshRunnable(this), 500);

        // start DownloadSyncService
        DownloadSyncService.start(getActivity());

    }

    /**
     * Completed items add their full size to bytesUsed. Pending items add the bytes already
     * downloaded back into the free space and reserve their savedSize. Example: 10 GB free, 2 GB
     * completed, and one pending item with 300 MB downloaded and savedSize 1 GB. totalBytes
     * becomes 10.3 GB, available is 9.3 GB and used is 3 GB. The primary bar is round(2 / 12.3 *
     * 100) = 16 and the secondary bar is round(3 / 12.3 * 100) = 24.
     */
    final void refreshSpaceUsage() {
        long bytesAvailable = 0;

        long bytesUsed = 0;
        long totalBytes = 0;

        for(int i = 0; i < this.vodItems.size(); ++i) {
            DownloadItem item = this.vodItems.get(i);

            // Completed items must still exist in the download manager; unlike the pending loop,
            // there is no null check here.
            HSSDownload download = this.downloadManager.getDownload(item.downloadId);
            bytesUsed += download.getSize();
        }

        for(int i = 0; i < this.movieItems.size(); ++i) {
            DownloadItem item = this.movieItems.get(i);

            HSSDownload download = this.downloadManager.getDownload(item.downloadId);
            bytesUsed += download.getSize();
        }

        long currentDownloadBytesUsed = 0;

        for(int i = 0; i < this.downloadingItems.size(); ++i) {
            DownloadItem item = this.downloadingItems.get(i);

            HSSDownload download = this.downloadManager.getDownload(item.downloadId);
            long downloadSize = 0;
            // A pending item with no download in the manager yet adds no downloaded bytes but
            // still reserves its savedSize.
            if(download != null) {
                downloadSize = download.getBytesDownloaded();
            }

            bytesAvailable += downloadSize;
            currentDownloadBytesUsed += item.savedSize;
        }

        // check for multiple sdCards

        for(StorageUtils.ParcelableState ps : this.storageVolumes) {
            // Only volumes whose state equals "mounted", ignoring case, add their free bytes, so
            // unmounted cards are left out.
            if(ps.state.equalsIgnoreCase("mounted")) {
                totalBytes += StorageUtils.getAvailableBytes(ps.path);
            }
        }

        // Bytes already written by pending downloads are counted back as space available to them;
        // their full reservation is then subtracted.
        totalBytes += bytesAvailable;
        bytesAvailable = totalBytes - currentDownloadBytesUsed;

        this.availableSpaceText.setText(getString(R.string.available_space, StorageUtils.formatSize(getActivity(), bytesAvailable)));
        this.usedSpaceText.setText(getString(R.string.used_space, StorageUtils.formatSize(getActivity(), bytesUsed + currentDownloadBytesUsed)));
        // If every value is zero, the division gives NaN and Math.round returns 0, so the bar
        // shows empty.
        this.spaceUsageBar.setProgress((int)Math.round((double)bytesUsed * 100.0 / (double)(totalBytes + bytesUsed)));
        this.spaceUsageBar.setSecondaryProgress((int)Math.round((double)(bytesUsed + currentDownloadBytesUsed) * 100.0 / (double)(totalBytes + bytesUsed)));
    }

    @Override
    public void onItemLongClick(int index, int action, ImageView imageView) {
        // Action 1 selects the VOD adapter and any other value selects the movie adapter.
        DownloadItem item = (action == 1 ? this.vodAdapter : this.movieAdapter).getItem(index);
        File file = new File(item.filePath);

        // A missing file gets a different confirmation message and a different positive-button
        // handler than a file that is still on disk.
        if (file.exists()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_delete_downloaded_item)
                    .setPositiveButton(R.string.yes, new RemoveItemClickListener(this, index, item))
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_delete_download_not_found)
                    .setPositiveButton(R.string.yes, new DeleteItemClickListener(this, index, item))
                    .setNegativeButton(R.string.no, null)
                    .show();
        }

    }

    /**
     * Fills the count labels from the count table. The database must be open, and the caller
     * closes it.
     */
    final void refreshCounts(SQLiteDatabase database) {
        DownloadCountDataAccess downloadCountDataAccess = new DownloadCountDataAccess(database);
        DownloadCounts downloadCount = downloadCountDataAccess.getCounts();

        // With no count row, the four count labels are hidden; the movies header is left as it
        // was.
        if(downloadCount == null) {
            this.vodDownloadsText.setVisibility(View.GONE);
            this.vodAvailableText.setVisibility(View.GONE);
            this.movieDownloadsText.setVisibility(View.GONE);
            this.movieAvailableText.setVisibility(View.GONE);

        } else {
            this.vodDownloadsText.setVisibility(View.VISIBLE);
            // Shows the number of completed items held locally next to the stored count.
            this.vodDownloadsText.setText(getString(R.string.download_count_format,
                    this.vodItems.size(), downloadCount.vodCount));

            this.vodAvailableText.setVisibility(View.VISIBLE);
            // Remaining slots are clamped at zero; for example, limit 10 and count 12 give max(0,
            // -2) = 0.
            this.vodAvailableText.setText(" / " + getString(R.string.available_download_count_format,
                    Math.max(0, downloadCount.vodLimit - downloadCount.vodCount)));

            // The movies header and its labels appear only when the stored movie count is
            // positive.
            if (downloadCount.movieCount > 0) {
                this.moviesHeader.setVisibility(View.VISIBLE);

                this.movieDownloadsText.setVisibility(View.VISIBLE);
                this.movieDownloadsText.setText(getString(R.string.download_count_format,
                        this.movieItems.size(), downloadCount.movieCount));

                this.movieAvailableText.setVisibility(View.VISIBLE);
                this.movieAvailableText.setText(" / " + getString(R.string.available_download_count_format,
                        Math.max(0, downloadCount.movieLimit - downloadCount.movieCount)));

            } else {
                this.moviesHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the item from the database, marks it for server sync with status 3, lowers the
     * matching count (type 1 means VOD), deletes it in the download manager and drops it from the
     * matching adapter.
     */
    final void deleteDownload(int index, DownloadItem item) {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        (new DownloadDataAccess(database)).deleteByDownloadId(item.downloadId);
        (new DownloadServerSyncDao(database)).saveDownloadStatus(item.serverId, item.downloadId, 3);

        if(item.type == 1) {
            (new DownloadCountDataAccess(database)).addVodCount(-1);
        } else {
            (new DownloadCountDataAccess(database)).addMovieCount(-1);
        }
        // The manager deletes the download only after the database rows are updated.
        this.downloadManager.deleteDownload(item.downloadId);
        (item.type == 1 ? this.vodAdapter : this.movieAdapter).removeItem(index);

        // Counts are refreshed before the database is closed, because refreshCounts queries it.
        refreshCounts(database);

        database.close();

        // Space usage is recomputed after the removal so the bar reflects the freed bytes.
        refreshSpaceUsage();
        DownloadSyncService.start(getActivity());

    }

    /**
     * Must run before onStart. It creates the broadcast manager, download manager and cast manager
     * that onStart uses, and loads the item lists that refreshSpaceUsage reads.
     */
    private void initViews(View root) {
        FragmentActivity activity = getActivity();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        this.downloadManager = HSSAgent.getDownloadManager();

        this.castManager = new CastManager(activity);

        this.currentDownloadsLayout = (LinearLayout) root.findViewById(R.id.layoutCurrentDownloads);

        this.downloadedVodList = (RecyclerView) root.findViewById(R.id.recyclerViewDownloadedVOD);
        this.downloadedVodList.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false));
        this.downloadedVodList.setHasFixedSize(true);
        this.downloadedVodList.addItemDecoration(new SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.padding_small)));

        this.downloadedMoviesList = (RecyclerView) root.findViewById(R.id.recyclerViewDownloadedMovies);
        this.downloadedMoviesList.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false));
        this.downloadedMoviesList.setHasFixedSize(true);
        this.downloadedMoviesList.addItemDecoration(new SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.padding_small)));

        this.moviesHeader = root.findViewById(R.id.layoutMoviesHeader);

        this.vodDownloadsText = (TextView) root.findViewById(R.id.textViewVODDownloads);
        this.vodAvailableText = (TextView) root.findViewById(R.id.textViewVODAvailable);
        this.movieDownloadsText = (TextView) root.findViewById(R.id.textViewMovieDownloads);
        this.movieAvailableText = (TextView) root.findViewById(R.id.textViewMovieAvailable);
        this.usedSpaceText = (TextView) root.findViewById(R.id.textViewUsedSpace);
        this.availableSpaceText = (TextView) root.findViewById(R.id.textViewAvailableSpace);
        this.spaceUsageBar = (ProgressBar) root.findViewById(R.id.progressBarSpaceUsage);

        // The options menu is enabled here so that onCreateOptionsMenu is called.
        setHasOptionsMenu(true);

        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // loadDownloads relies on currentDownloadsLayout and both recycler views having been found
        // above.
        loadDownloads(database);
        refreshCounts(database);

        database.close();

        // The static isRunning flag prevents starting DownloadVideoService a second time.
        if(!DownloadVideoService.isRunning) {
            DownloadVideoService.start(activity);
        }
    }

    @Override
    public void onItemClick(int position, int listType, ImageView imageView) {
        // listType 1 is the VOD list. While a cast device is connected, CastOptionsDialog is
        // shown, and its result comes back through onActivityResult with code 223 or 224.
        if (listType == 1) {
            if (this.castManager.isConnected()) {
                CastOptionsDialog.newInstance(position, this, 223)
                        .show(getFragmentManager(), "Cast Options");

            } else {
                DownloadItem item = this.vodAdapter.getItem(position);

                // Only the VOD path checks that the file exists before playing; the movie path
                // below opens the player directly.
                if (new File(item.filePath).exists()) {
                    Intent vodIntent = new Intent(getActivity(), VODActivity.class);
                    vodIntent.putExtra("extraDownload", item);
                    vodIntent.putExtra("extraSeekTime", 0);
                    vodIntent.putExtra("extraFromRecentlyWatched", true);
                    vodIntent.putExtra("extraFromDownloads", true);

                    startActivity(vodIntent);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.error_download_file_not_available)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }

        } else {
            if (this.castManager.isConnected()) {
                CastOptionsDialog.newInstance(position, this, 224)
                        .show(getFragmentManager(), "Cast Options");

            } else {
                Intent movieIntent = new Intent(getActivity(), WatchMovieActivity.class);
                movieIntent.putExtra("extraDownload", this.movieAdapter.getItem(position));
                movieIntent.putExtra("extraCastToDevice", false);

                startActivity(movieIntent);
            }
        }
    }

    /**
     * Rebuilds the pending rows, the item lists and both adapters from the database.
     */
    void loadDownloads(SQLiteDatabase database) {
        FragmentActivity activity = getActivity();

        // remove any existing views
        if (this.currentDownloadViews != null) {
            while (this.currentDownloadsLayout.getChildCount() > 1) {
                this.currentDownloadsLayout.removeViewAt(0);
            }
        }
        this.currentDownloadsLayout.setVisibility(View.GONE);
        this.currentDownloadViews = new LongSparseArray<>();

        DownloadDataAccess dao = new DownloadDataAccess(database);

        // Each list comes from the data-access object, and the adapters are handed these same
        // references.
        this.downloadingItems = dao.getPendingDownloads();
        this.vodItems = dao.getCompletedVods();
        this.movieItems = dao.getCompletedMovies();

        this.vodAdapter = new DownloadsAdapter(activity, 1, this.vodItems, this);
        this.movieAdapter = new DownloadsAdapter(activity, 0, this.movieItems, this);

        this.downloadedVodList.setAdapter(this.vodAdapter);
        this.downloadedMoviesList.setAdapter(this.movieAdapter);

        // load downloads list
        LayoutInflater inflater = LayoutInflater.from(activity);

        // The pending section becomes visible only when at least one download is pending.
        if (!this.downloadingItems.isEmpty()) {
            this.currentDownloadsLayout.setVisibility(View.VISIBLE);

            for (DownloadItem item : this.downloadingItems) {

                HSSDownload download = this.downloadManager.getDownload(item.downloadId);
                View view = inflater.inflate(R.layout.item_downloads_downloading,
                        this.currentDownloadsLayout, false);

                DownloadViewHolder holder = new DownloadViewHolder(view, item);
                holder.thumbnail.setImageUrl(item.posterUrl);

                holder.nameText.setText(item.title);

                // A pending item may have no download in the manager yet.
                if (download != null) {
                    holder.progressBar.setProgress((int) download.getPercentComplete());
                }

                if(item.type == 1) {
                    // Only VOD items (type 1) get a subtitle, built from the date and time
                    // metadata.
                    holder.subtitleText.setText((String) item.metadata.get("metaKeyVodDate") + " | " + (String) item.metadata.get("metaKeyVodTime"));
                }

                updateDownloadRow(holder, download, item);

                view.setTag(holder);

                // Each row is inserted at the count of rows added so far, so rows keep list order
                // and stay above the retained last child.
                this.currentDownloadsLayout.addView(view, this.currentDownloadViews.size());
                this.currentDownloadViews.append(item.downloadId, view);
            }
        }

    }

    /**
     * The status text is chosen by state first, in this order: PAUSED, WAITING, RUNNING. The
     * initializing status codes are checked only when none of those states match, and any other
     * case leaves the text unchanged.
     */
    void updateDownloadRow(DownloadViewHolder holder, HSSDownload download, DownloadItem item) {
        if(download == null) {
            // no download in the manager yet; the row keeps its inflated status
        } else if(download.getState() == HSSDownloadState.PAUSED) {
            holder.statusText.setText(R.string.paused);
            holder.pauseButton.setImageResource(R.drawable.ic_download);

        } else if(download.getState() == HSSDownloadState.WAITING) {
            holder.statusText.setText(R.string.pending);

        } else if(download.getState() == HSSDownloadState.RUNNING) {
            holder.statusText.setText(getString(R.string.downloading_d, (int)download.getPercentComplete()));
            holder.pauseButton.setImageResource(R.drawable.ic_pause_download);

        } else if(download.getStatus() == HSSDownloadStatus.STATUS_INIT ||
                   download.getStatus() == HSSDownloadStatus.STATUS_PREPARING ||
                   download.getStatus() == HSSDownloadStatus.STATUS_RETRIEVING_INFOS) {
            holder.statusText.setText(R.string.initializing);
            holder.pauseButton.setImageResource(R.drawable.ic_pause_download);

        }

        // Status 7 disables both buttons; every other status enables them again, so a reused row
        // cannot stay disabled.
        if(item.status == 7) {
            holder.pauseButton.setEnabled(false);
            holder.removeButton.setEnabled(false);

        } else {
            holder.pauseButton.setEnabled(true);
            holder.removeButton.setEnabled(true);
        }

    }

    @Override
    public void onDeleteClick(int index, int type, ImageView imageView) {
        // This mirrors onItemLongClick: type 1 selects VOD, the file's existence chooses the
        // message, but different confirm listeners are used.
        DownloadItem item = (type == 1 ? this.vodAdapter : this.movieAdapter).getItem(index);
        File file = new File(item.filePath);

        if (file.exists()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_delete_downloaded_item)
                    .setPositiveButton(R.string.yes, new ConfirmDownloadListener(this, index, item))
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmation_delete_download_not_found)
                    .setPositiveButton(R.string.yes, new ConfirmCancelListener(this, index, item))
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }
}
