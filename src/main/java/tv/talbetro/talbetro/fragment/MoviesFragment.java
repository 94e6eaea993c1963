/*
 * Loads the movie catalogue once the view exists, builds the language spinner and one pager page
 * per genre from the reply, and passes search text to the pages. Every load goes through
 * loadMovies. When offline, it starts the connectivity watch and shows a retry snackbar, and
 * ConnectivityReceiver later calls onStatusChanged, which loads again. The reply body arrives in
 * onError and a transport failure in onResponse, and both hide the progress bar first.
 */
package tv.talbetro.talbetro.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.ChannelPagerAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.CustomTabLayout;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Movie catalogue: one tab per genre (the first one holds all movies), a language spinner and a
 * search box that filter every page.
 */
public class MoviesFragment extends BasePlayerFragment implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener, SearchView.OnQueryTextListener {

    /**
     * Null until a catalogue body has been parsed, so text typed before then reaches the pages
     * only through the broadcast.
     */
    ChannelPagerAdapter adapter;
    Spinner languageSpinner;
    View leftArrow;
    View rightArrow;
    private ViewPager viewPager;
    private CustomTabLayout tabLayout;
    private View progressView;

    public MoviesFragment() {
        super(10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_movies, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar((Toolbar) root.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        languageSpinner = (Spinner) root.findViewById(R.id.spinnerLanguage);
        viewPager = (ViewPager) root.findViewById(R.id.viewPagerMovies);
        leftArrow = root.findViewById(R.id.imageViewLeftArrow);
        rightArrow = root.findViewById(R.id.imageViewRightArrow);
        tabLayout = (CustomTabLayout) root.findViewById(R.id.tabLayoutGenre);
        tabLayout.setListener(new TabVisibilityBinder(this));
        progressView = root.findViewById(R.id.progressBar);
        // Without this the activity never calls onCreateOptionsMenu, so the search box and its
        // listener would not exist.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMovies();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
    }

    void loadMovies() {
        // When connected, the watch is stopped before the request is queued, and this fragment
        // receives both the body and the failure. When offline, the watch and an indefinite retry
        // snackbar wait for the network instead.
        if (NetworkUtils.isConnected(getActivity())) {
            stopConnectivityWatch();
            progressView.setVisibility(View.VISIBLE);
            enqueueRequest(RequestGenerator.getMovies(getActivity(), this, this).getRequest());
        } else {
            startConnectivityWatch(0);
            showRetry(R.string.error_no_internet);
        }
    }

    private void showRetry(int message) {
        SnackbarHelper.makeSnackbar(getView(), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new HostClickListener(this)).show();
    }

    /**
     * Reads the catalogue: data.lang.data.cats are the languages and data.cats the genres, each
     * with its movies.
     */
    @Override
    public void onError(long tag, String response) {
        // Hidden before parsing so it goes away on every outcome, including the early return and
        // the JSON error.
        progressView.setVisibility(View.GONE);
        try {
            JSONObject root = new JSONObject(response);
            // A missing state reads as 0 through optInt, so it counts as an error like any value
            // other than 1. The retry snackbar shows only when handleApiError reports it did not
            // deal with the body.
            if (root.optInt("state") != 1) {
                if (!handleApiError(root, tag))
                    showRetry(R.string.error_unknown_error);
                return;
            }
            JSONObject data = root.getJSONObject("data");
            ArrayList<String> languages = new ArrayList<>();
            // The prompt takes spinner position 0, so the language at langs index i sits at
            // position i + 1.
            languages.add(getString(R.string.select_language));
            // Maps cat_id to name so each movie's lang_id can be turned into a language name
            // below.
            SparseArray<String> languageNames = new SparseArray<>();
            JSONArray langs = data.getJSONObject("lang").getJSONObject("data").getJSONArray("cats");
            for (int i = 0; i < langs.length(); i++) {
                languageNames.put(langs.getJSONObject(i).getInt("cat_id"), langs.getJSONObject(i).getString("name"));
                languages.add(langs.getJSONObject(i).getString("name"));
            }
            ArrayList<String> titles = new ArrayList<>();
            // The "all" title is tab 0, so the genre at cats index k becomes tab k + 1.
            titles.add(getString(R.string.all));
            // One flat list across all genres, with each movie carrying its own genre_id. A movie
            // listed under two genres is added twice.
            ArrayList<Movie2> movies = new ArrayList<>();
            JSONArray genres = data.getJSONArray("cats");
            for (int i = 0; i < genres.length(); i++) {
                JSONArray items = genres.getJSONObject(i).getJSONArray("movies");
                titles.add(genres.getJSONObject(i).getString("name"));
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    // A lang_id with no listed language gives an empty name rather than null; for
                    // example, lang_id 7 when only ids 1 and 2 are listed gives "".
                    String language = languageNames.get(obj.getInt("lang_id"), "");
                    // Every key read with getInt or getString is required, and a missing one
                    // throws into the catch below, dropping the whole catalogue. Only writer and
                    // allow_download are optional: writer becomes "" and a missing allow_download
                    // reads as 0, so false.
                    movies.add(new Movie2(obj.getInt("id"), obj.getString("title"), obj.getInt("genre_id"),
                            obj.getString("genre_name"), language, obj.getInt("lang_id"), language, 0f,
                            obj.getString("duration"), obj.getString("realeased_date"),
                            obj.getString("movie_poster_url"), obj.getString("portrait_image"),
                            obj.getString("movie_director"), obj.optString("writer"), obj.getString("movie_desc"),
                            obj.getString("url"), obj.getString("trailer_url"), obj.optInt("allow_download") != 0));
                }
            }
            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_display, languages);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener(this));
            adapter = new ChannelPagerAdapter(getChildFragmentManager(), movies, titles, "");
            viewPager.setAdapter(adapter);
            // Called after the adapter is set, so the tabs can be built from it.
            tabLayout.setupWithViewPager(viewPager);
        } catch (JSONException e) {
            // Logging has its own try so a failure in analytics cannot stop the retry snackbar
            // from showing.
            try {
                AnalyticsEvents.logError(getActivity(), getClass().getName(), "JsonError", response);
            } catch (Exception ignored) {
            }
            showRetry(R.string.error_unknown_error);
        }
    }

    @Override
    public void onResponse(long tag, VolleyError error) {
        progressView.setVisibility(View.GONE);
        showRetry(R.string.error_unknown_error);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // happens on each text change.
        return false;
    }

    /**
     * The pages match the query against lower-cased names, so it is lower-cased here.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        String text = query.toLowerCase(Locale.getDefault());
        if (adapter != null)
            adapter.setSortKey(text);
        MoviePagerFragment.sendSearchQuery(getActivity(), text);
        return true;
    }

    @Override
    protected void onStatusChanged(int status) {
        // ConnectivityReceiver calls this once the network is back. The status is not needed
        // because the whole catalogue is reloaded.
        loadMovies();
    }

    @Override
    protected void onRetry(long pendingRequestId) {
        // TokenResponseCallback calls this after storing a new access token. The request id is
        // ignored and everything is fetched again.
        loadMovies();
    }

    /**
     * Left empty, so download progress handed over by DownloadReceiver has no effect on this
     * screen.
     */
    @Override
    protected void onStreamResolved(DownloadItem item) {
    }
}
