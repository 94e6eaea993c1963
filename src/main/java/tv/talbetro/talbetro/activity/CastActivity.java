/*
 * Shows one cast member's details taken from the launching intent (photo, name, roles, expandable
 * description) and loads that member's related movies into a horizontal list. onCreate runs
 * setUpViews, which binds the details and then calls loadCast. loadCast either queues the
 * related-movies request or, when offline, starts a connectivity watch and shows a retry snackbar.
 * The session, connectivity-state and snackbar-retry callbacks all call loadCast again. The
 * request's string body arrives in onError, which builds the movie list and adapter, and failures
 * arrive in onResponse; tapping a movie opens its details screen with a shared-element transition.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.MoviesHorizontalAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.decoration.SpaceItemDecoration;
import tv.talbetro.talbetro.model.CastMember;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.CustomEllipsisTextView;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class CastActivity extends BaseSessionActivity implements View.OnClickListener, RequestHandler.ErrorListener, RequestHandler.ResponseListener, MoviesHorizontalAdapter.MovieHorizontalClickListener {

    /**
     * Read from the "extraCast" extra in setUpViews; loadCast and bindCastDetails dereference it,
     * so the launching intent must carry it.
     */
    private CastMember cast;

    private CustomEllipsisTextView descriptionView;
    private RecyclerView relatedMoviesView;
    private View progressBar;
    /**
     * Stays null until at least one related movie is parsed; onMovieClick uses it, and only list
     * items can trigger that.
     */
    private MoviesHorizontalAdapter relatedMoviesAdapter;
    /**
     * Assigned only by the offline branch of loadCast so that onStateChanged can dismiss it; the
     * error snackbars are not kept here.
     */
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 7);
        setContentView(R.layout.activity_cast);
        // The layout must be set first, because every view lookup in setUpViews depends on it.
        setUpViews(savedInstanceState);
    }

    private void setUpViews(Bundle savedInstanceState) {
        setupToolbar(true);
        cast = getIntent().getParcelableExtra("extraCast");
        relatedMoviesView = findViewById(R.id.recyclerViewRelatedMovies);
        relatedMoviesView.setHasFixedSize(true);
        relatedMoviesView.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        relatedMoviesView.addItemDecoration(new SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.padding_medium)));
        descriptionView = findViewById(R.id.textViewDescription);
        // Restores the flag written by onSaveInstanceState under the same key; a fresh start
        // leaves the view in its default state.
        if (savedInstanceState != null && savedInstanceState.getBoolean("saveStateDescriptionExpanded")) {
            descriptionView.expand();
        }
        descriptionView.setListener(new CastReadMoreListener(this));
        findViewById(R.id.buttonReadLess).setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        // Runs after descriptionView is assigned, since bindCastDetails writes the description
        // into it.
        bindCastDetails((ImageLoaderImageView) findViewById(R.id.imageViewProfile));
        loadCast();
    }


    private void loadCast() {
        if (NetworkUtils.isConnected(this)) {
            // Online: stops any watch left from an earlier offline attempt, then queues the
            // request keyed by the member's id and castCrewId, with this activity as both
            // listeners.
            stopConnectivityWatch();
            addRequest(RequestGenerator.getCastCrewRelatedMovies(this, cast.id, cast.castCrewId, this, this).getRequest());
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // Offline: starts a watch and shows an indefinite snackbar whose Retry action comes
            // back to onClick through this listener, which calls loadCast again.
            startConnectivityWatch(0);
            snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_cast), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, this);
            snackbar.show();
        }
    }

    @Override
    protected void onSessionValid(long latestTimeStamp) {
        loadCast();
    }

    @Override
    protected void onStateChanged(int state) {
        // Clears the offline message before retrying, so it does not stay on screen over a new
        // attempt.
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        loadCast();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonReadLess:
                descriptionView.collapse();
                // Hides the read-less button itself once the description is collapsed.
                v.setVisibility(View.GONE);
                break;
            // Retry on any snackbar in this class, since each one passes this activity as its
            // action listener.
            case R.id.snackbar_action:
                loadCast();
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets setUpViews re-expand the description after the activity is recreated.
        outState.putBoolean("saveStateDescriptionExpanded", descriptionView.isExpanded());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onMovieClick(int position, View imageView) {
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("extraMovie", relatedMoviesAdapter.getItem(position));
        intent.putExtra("extraImageTransitionName", relatedMoviesAdapter.getTransitionName(position));
        // Passes on the home-screen flag from this activity's own intent, defaulting to false when
        // it is absent.
        intent.putExtra("extraFromHomeScreen", getIntent().getBooleanExtra("extraFromHomeScreen", false));
        // The tapped image is the shared element, matched by the same transition name that was
        // passed as an extra.
        IntentLauncher.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, imageView,
                relatedMoviesAdapter.getTransitionName(position)).toBundle());
    }

    private void bindCastDetails(ImageLoaderImageView profileView) {
        profileView.setImageUrl(cast.photoUrl);
        // setTransitionName exists only from Lollipop on, so older devices skip the shared-element
        // name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            profileView.setTransitionName(getIntent().getStringExtra("extraTransitionNameThumbnail"));
        }
        ((TextView) findViewById(R.id.textViewName)).setText(cast.name);
        ((TextView) findViewById(R.id.textViewRoles)).setText(cast.roles);
        descriptionView.setText(cast.description);

    }

    /**
     * Receives the related-movies body and parses it as a JSON array of movie objects. A non-array
     * body or a missing required key throws JSONException, which logs the body, drops any movies
     * parsed so far and shows a retry snackbar. An empty array hides the progress bar and sets no
     * adapter, so the list stays empty.
     */
    @Override
    public void onError(long requestId, String response) {
        progressBar.setVisibility(View.GONE);
        JSONArray array;
        try {
            array = new JSONArray(response);
            ArrayList<Movie2> movies = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Every key read with get* is required, but allow_download uses optInt, so a
                // missing key gives 0 and false, while 1 gives true.
                Movie2 movie = new Movie2(obj.getInt("id"), obj.getString("title"), obj.getInt("genre_id"),
                        obj.getString("genre_name"), obj.getString("genre_name"), obj.getInt("lang_id"), "", 0.0f,
                        obj.getString("duration"), obj.getString("realeased_date"), obj.getString("movie_poster_url"),
                        obj.getString("portrait_image"), obj.getString("movie_director"), "", obj.getString("movie_desc"),
                        obj.getString("url"), obj.getString("trailer_url"), obj.optInt("allow_download") != 0);
                movies.add(movie);
                relatedMoviesAdapter = new MoviesHorizontalAdapter(this, movies,
                        this);
                relatedMoviesView.setAdapter(relatedMoviesAdapter);
            }

        } catch (JSONException pe) {
            // Logging is wrapped so that an analytics failure cannot stop the error snackbar from
            // showing.
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
            } catch (Exception ignored) {
            }
            SnackbarHelper.makeSnackbar(findViewById(R.id.activity_cast), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, this).show();
        }
    }

    /**
     * Receives request failures: it logs the message, hides the progress bar and offers Retry,
     * which reloads through onClick.
     */
    @Override
    public void onResponse(long requestId, VolleyError error) {
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
        } catch (Exception ignored) {
        }
        progressBar.setVisibility(View.GONE);
        SnackbarHelper.makeSnackbar(findViewById(R.id.activity_cast), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, this).show();
    }
}
