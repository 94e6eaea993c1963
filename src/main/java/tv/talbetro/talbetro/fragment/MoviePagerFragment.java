/*
 * Shows one page of a movie grid, built from a movie list, language and search query passed as
 * arguments, and filters it again whenever a matching broadcast arrives. The static senders put a
 * language or a search query into a broadcast with the action this fragment listens for. While the
 * fragment is started, MoviePagerReceiver stores that value and calls refresh, which filters the
 * adapter by the current query and language and scrolls to the top. The number of grid columns
 * comes from a resource and is applied again on a configuration change. Clicking a movie opens a
 * details screen with a shared-image transition.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MovieDetailsActivity;
import tv.talbetro.talbetro.adapter.MoviesGridAdapter;
import tv.talbetro.talbetro.decoration.GridSpacingDecoration;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.util.IntentLauncher;

public class MoviePagerFragment extends Fragment implements MoviesGridAdapter.MovieClickListener {

    /**
     * These fields are package-visible so that MoviePagerReceiver can change them before it calls
     * refresh.
     */
    String searchQuery;
    String language;
    private GridSpacingDecoration spacingDecoration;
    private BroadcastReceiver receiver = new MoviePagerReceiver(this);
    private RecyclerView recyclerView;
    private MoviesGridAdapter movieAdapter;
    private GridLayoutManager layoutManager;

    public MoviePagerFragment() {}

    /**
     * Needs setupViews to have run, because both the adapter and the list are created there.
     */
    final void refresh() {
        movieAdapter.filterMovies(searchQuery, language);
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The resource is read again so the value for the new configuration takes effect. The
        // layout manager and the spacing decoration get the same count so that the spacing matches
        // the columns. An orientation other than 1 or 2 leaves both unchanged.
        int spanCount = getResources().getInteger(R.integer.movie_column_count);
        int orientation = config.orientation;

        if (orientation == 2) {   /* landscape */
            layoutManager.setSpanCount(spanCount);
            spacingDecoration.setColumns(spanCount);
        } else if (orientation == 1) {   /* portrait */
            layoutManager.setSpanCount(spanCount);
            spacingDecoration.setColumns(spanCount);
        }

        // Forces every item to bind again after the column change.
        movieAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.fragment_movie_pager, container, false);
        setupViews(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is a global broadcast registration, active only between onStart and onStop. Values
        // sent while the fragment is stopped are not applied to this page.
        getActivity().registerReceiver(receiver, new IntentFilter("com.talbetro.talbetro.MoviePagerFragment"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * The intent carries only argSearchQuery, so the receiver takes its else branch and updates
     * the query.
     */
    public static void sendSearchQuery(Context context, String query) {
        Intent intent = new Intent("com.talbetro.talbetro.MoviePagerFragment");
        intent.putExtra("argSearchQuery", query);
        context.sendBroadcast(intent);
    }

    /**
     * Packs the inputs into the argument bundle that setupViews reads later. The tab index is
     * passed on to the grid adapter.
     */
    public static MoviePagerFragment newInstance(ArrayList<Movie2> movies, String language,
            String searchQuery, int tabIndex) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("argMovieList", movies);
        arguments.putString("argLanguage", language);
        arguments.putInt("argTabIndex", tabIndex);
        arguments.putString("argSearchQuery", searchQuery);
        MoviePagerFragment moviePagerFrag = new MoviePagerFragment();
        moviePagerFrag.setArguments(arguments);

        return moviePagerFrag;
    }

    /**
     * Carries argLanguage, which the receiver checks before the query.
     */
    public static void sendLanguage(Context context, String language) {
        Intent intent = new Intent("com.talbetro.talbetro.MoviePagerFragment");
        intent.putExtra("argLanguage", language);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the arguments first, because the first filter depends on them. It then builds the grid
     * using the column count resource and padding_medium for spacing. Arguments must have been
     * set, as newInstance does, because getArguments returns null otherwise.
     */
    private void setupViews(View view) {
        Bundle arguments = getArguments();
        ArrayList<Movie2> movies = arguments.getParcelableArrayList("argMovieList");
        searchQuery = arguments.getString("argSearchQuery");
        language = arguments.getString("argLanguage");
        movieAdapter = new MoviesGridAdapter(getActivity(),
                arguments.getInt("argTabIndex"), movies, this);
        movieAdapter.filterMovies(searchQuery, language);
        int spanCount = getResources().getInteger(R.integer.movie_column_count);
        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        spacingDecoration = new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.padding_medium), spanCount);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewMovies);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setAdapter(movieAdapter);
    }

    /**
     * The same transition name goes into both the intent and the scene transition, so the details
     * screen can match the shared image.
     */
    @Override
    public void onMovieClick(int position, View image) {
        Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
        intent.putExtra("extraMovie", movieAdapter.getItem(position));
        intent.putExtra("extraImageTransitionName", movieAdapter.getTransitionName(position));
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                image, movieAdapter.getTransitionName(position)).toBundle();
        IntentLauncher.startActivity(getActivity(), intent, options);
    }
}
