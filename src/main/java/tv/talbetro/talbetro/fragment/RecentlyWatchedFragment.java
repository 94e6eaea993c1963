/*
 * Shows recently watched episodes in tabbed pages. When the view is created, it deletes expired
 * history rows and builds a pager over six empty lists. It also links the tab strip's scroll-edge
 * events to the left and right arrows. On every resume it reloads the grouped items from the
 * database, gives them to the adapter and posts a notification that runs after the resume
 * finishes.
 */
package tv.talbetro.talbetro.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SectionTitles;
import tv.talbetro.talbetro.adapter.TabPagerAdapter;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.widget.CustomTabLayout;

public class RecentlyWatchedFragment extends Fragment {

    private ArrayList<ArrayList<EpisodeItem>> channelLists;
    private TabPagerAdapter adapter;

    View leftArrow;
    View rightArrow;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recently_watched, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // A database connection is opened for each resume and closed once the grouped items have
        // been handed to the adapter.
        SQLiteDatabase database = new DatabaseHelper(activity).getWritableDatabase();
        RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
        channelLists = dao.getGroupedItems();
        adapter.setPages(channelLists);
        database.close();
        // Posting to the view's queue makes the notification run on the UI thread after onResume
        // returns.
        getView().post(new RecentlyWatchedRefresher(this));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void bindViews(View rootView) {
        SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
        RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
        // Expired rows are deleted once per view creation, before any read in onResume.
        dao.deleteExpired();

        // Six empty pages let the pager and tabs be built before onResume loads the real lists.
        channelLists = new ArrayList<ArrayList<EpisodeItem>>();
        channelLists.add(new ArrayList<EpisodeItem>());
        channelLists.add(new ArrayList<EpisodeItem>());
        channelLists.add(new ArrayList<EpisodeItem>());
        channelLists.add(new ArrayList<EpisodeItem>());
        channelLists.add(new ArrayList<EpisodeItem>());
        channelLists.add(new ArrayList<EpisodeItem>());
        database.close();

        adapter = new TabPagerAdapter(getFragmentManager(), channelLists, SectionTitles.SECTION_NAMES);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewPagerRecentlyWatched);
        pager.setAdapter(adapter);

        leftArrow = rootView.findViewById(R.id.imageViewLeftArrow);
        rightArrow = rootView.findViewById(R.id.imageViewRightArrow);

        CustomTabLayout tabLayout = (CustomTabLayout) rootView.findViewById(R.id.tabLayoutType);
        tabLayout.setListener(new TabSwitchListener(this));

        tabLayout.setupWithViewPager(pager);
    }
}
