/*
 * Supplies one SongsPagerFragment per category tab, with tab titles taken from the categories
 * list. Page 0 gets the whole song list, and every other page gets only the songs whose category
 * equals that page's title. All pages share the current sort order, pattern and query. The setters
 * only store values, so they affect only fragments created by later getItem calls.
 */
package tv.talbetro.talbetro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.fragment.SongsPagerFragment;

public class FilteredPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Song> songs;
    private ArrayList<String> titles;

    private String pattern;
    private String query;

    private int sortOrder;

    public FilteredPagerAdapter(FragmentManager fm, ArrayList<Song> songs, int sortOrder, ArrayList<String> categories) {
        super(fm);
        this.songs = songs;
        titles = categories;

        // pattern starts as .*, a regular expression matching any string, and query starts empty.
        pattern = ".*";
        query = "";

        this.sortOrder = sortOrder;
    }

    private ArrayList<Song> songsByCategory(String category){
        ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            // Exact, case-sensitive comparison with the tab title.
            if(song.category.equals(category))
                filteredSongs.add(song);
        }
        return filteredSongs;
    }

    public void setPattern(String pattern){
        this.pattern = pattern;
    }

    public void setQuery(String query){
        this.query = query;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the all-songs tab, so titles.get(0) is never used as a filter.
        return position == 0 ? SongsPagerFragment.newInstance(songs, sortOrder, pattern, query, position):
                SongsPagerFragment.newInstance(songsByCategory(titles.get(position)), sortOrder, pattern, query, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder = sortOrder;
    }
}
