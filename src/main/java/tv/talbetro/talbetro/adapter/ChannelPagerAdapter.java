/*
 * Supplies a pager with one MoviePagerFragment per tab title and hands each fragment a movie list,
 * the current genre filter and sort key, and its position. The first tab gets every movie, and
 * each other tab gets only the movies whose category equals its title. The filter and sort key are
 * read when a fragment is built, so the setters only reach fragments created afterwards.
 */
package tv.talbetro.talbetro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tv.talbetro.talbetro.fragment.MoviePagerFragment;
import tv.talbetro.talbetro.model.Movie2;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Movie2> movies;
    private ArrayList<String> titles;

    private String genreFilter;
    private String sortKey;

    public ChannelPagerAdapter(FragmentManager fm, ArrayList<Movie2> movies, ArrayList<String> titles, String sortKey) {
        super(fm);

        this.movies = movies;
        this.titles = titles;

        // The default filter is the regular expression that matches any string.
        this.genreFilter = ".*";
        this.sortKey = sortKey;
    }

    private ArrayList<Movie2> moviesForTitle(String title) {
        ArrayList<Movie2> movies = new ArrayList<>();

        for (Movie2 movie : this.movies) {
            // This is an exact, case-sensitive match of the category against the tab title.
            if (movie.category.equals(title))
                movies.add(movie);
        }

        return movies;
    }

    public void setLanguage(String genreFilter) {
        this.genreFilter = genreFilter;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return MoviePagerFragment.newInstance(movies, genreFilter, sortKey, position);

        return MoviePagerFragment.newInstance(moviesForTitle(titles.get(position)), genreFilter, sortKey, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
