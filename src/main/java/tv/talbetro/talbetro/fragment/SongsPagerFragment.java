/*
 * Shows one page of songs in a vertical RecyclerView through SongGridAdapter, filtered by a search
 * query and a language, with the current song marked. The arguments Bundle supplies the song list,
 * current id, filters and tab index when the view is created. After that, the static broadcast
 * methods send local broadcasts that SongsCallbackReceiver applies to every started instance,
 * changing the filters or the selected song. A click on a different song is reported to the host
 * activity through OnSongSelectedListener.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.SongGridAdapter;
import tv.talbetro.talbetro.decoration.SpacingItemDecoration;
import tv.talbetro.talbetro.model.Song;

public class SongsPagerFragment extends Fragment implements SongGridAdapter.SongClickListener {

    /**
     * The same names serve as argument keys and as broadcast extras. The first three are
     * package-visible so SongsCallbackReceiver can test for them.
     */
    static final String EXTRA_LANGUAGE = "argLanguage";
    static final String EXTRA_SEARCH_QUERY = "argSearchQuery";
    static final String EXTRA_CURRENT_ITEM_ID = "argCurrentItemId";
    private static final String EXTRA_SONG_LIST = "argSongList";
    private static final String EXTRA_TAB_INDEX = "argTabIndex";

    /**
     * One action covers all three broadcasts; the receiver tells them apart by which extra is
     * present.
     */
    private static final String CALLBACK_ACTION = "com.talbetro.talbetro.SongsPagerFragmentCallback";

    /**
     * Filter and selection state, first read from the arguments in initViews and later overwritten
     * by SongsCallbackReceiver.
     */
    String language;
    String searchQuery;
    int currentItemId;

    SongGridAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Created once with the fragment, so onStop unregisters the same object that onStart
     * registered.
     */
    private BroadcastReceiver callbackReceiver = new SongsCallbackReceiver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs_pager, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // fragment is stopped are lost and its filters keep their old values.
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(callbackReceiver, new IntentFilter(CALLBACK_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callbackReceiver);
    }

    /**
     * Each helper puts exactly one extra, because the receiver acts only on the first extra it
     * finds.
     */
    public static void broadcastSearchQuery(Context context, String searchQuery) {
        Intent intent = new Intent(CALLBACK_ACTION);
        intent.putExtra(EXTRA_SEARCH_QUERY, searchQuery);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastLanguage(Context context, String language) {
        Intent intent = new Intent(CALLBACK_ACTION);
        intent.putExtra(EXTRA_LANGUAGE, language);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handled by the receiver's fallback branch, as it carries neither filter extra.
     */
    public static void broadcastCurrentItemId(Context context, int currentItemId) {
        Intent intent = new Intent(CALLBACK_ACTION);
        intent.putExtra(EXTRA_CURRENT_ITEM_ID, currentItemId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * category is stored under the tab-index key and passed to the adapter unchanged. Fragments
     * need to be created here, because initViews reads these arguments without a null check.
     */
    public static SongsPagerFragment newInstance(ArrayList<Song> songList, int currentItemId, String language,
                                                 String searchQuery, int category) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SONG_LIST, songList);
        args.putInt(EXTRA_CURRENT_ITEM_ID, currentItemId);
        args.putString(EXTRA_LANGUAGE, language);
        args.putString(EXTRA_SEARCH_QUERY, searchQuery);
        args.putInt(EXTRA_TAB_INDEX, category);
        SongsPagerFragment pagerFragment = new SongsPagerFragment();
        pagerFragment.setArguments(args);
        return pagerFragment;
    }


    /**
     * Runs from onCreateView, so the state fields and the adapter are rebuilt each time the view
     * is recreated.
     */
    private void initViews(View view) {
        Bundle args = getArguments();

        ArrayList<Song> songList = args.getParcelableArrayList(EXTRA_SONG_LIST);
        currentItemId = args.getInt(EXTRA_CURRENT_ITEM_ID);
        searchQuery = args.getString(EXTRA_SEARCH_QUERY);
        language = args.getString(EXTRA_LANGUAGE);

        adapter = new SongGridAdapter(getActivity(), songList, currentItemId, this, args.getInt(EXTRA_TAB_INDEX));
        // Applies the restored filters at once, so the first layout already shows the filtered
        // list.
        adapter.filterSongs(searchQuery, language);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewSongs);
        // Tells RecyclerView that adapter content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // Item spacing comes from the padding_medium dimension, converted to pixels for the
        // decoration.
        int marginInPixels = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        recyclerView.addItemDecoration(new SpacingItemDecoration(marginInPixels));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position, View view) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            Song song = adapter.getItem(position);
            // Clicking the song that is already current does nothing. The host activity must
            // implement OnSongSelectedListener, or the cast fails.
            if (song.id != currentItemId) {
                ((OnSongSelectedListener) getActivity()).onSongSelected(song, view);
            }
        }
    }

    /**
     * Implemented by the host activity to learn which song was picked, together with the clicked
     * view.
     */
    public interface OnSongSelectedListener {

        void onSongSelected(Song song, View view);

    }

}
