/*
 * Builds one RecentlyWatchedFragment2 per tab, passing the tab index and that tab's EpisodeItem
 * list. The tab count comes from titles, so pages must hold at least titles.length lists. setPages
 * swaps in new lists and notifies the pager.
 */
package tv.talbetro.talbetro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.fragment.RecentlyWatchedFragment2;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<ArrayList<EpisodeItem>> pages;
    private String[] titles;

    public TabPagerAdapter(FragmentManager fm, ArrayList<ArrayList<EpisodeItem>> pages, String[] titles) {
        super(fm);
        this.pages = pages;
        this.titles = titles;
    }

    public void setPages(ArrayList<ArrayList<EpisodeItem>> pages){
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The tab count follows titles, not pages.
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return RecentlyWatchedFragment2.newInstance(position, pages.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
