/*
 * Builds a home screen from one JSON response: a banner pager, a two-row channel grid, and one row
 * each of movies, radio stations, documentaries and songs. loadHomeData first draws the copy
 * cached under key "2" by passing it to onResponse, then asks the network for a fresh one.
 * onResponse caches each good response, keeps it in previousResponse, and calls the populate
 * methods; each returns 1 when its section has items, and the sum sets the width of the section
 * header buttons in portrait. onSaveInstanceState keeps the last response so that onViewCreated
 * can redraw it without a request. Item views carry tags, either list indices or model objects,
 * which onClick and onActivityResult use to open detail screens, going through a cast options
 * dialog while a cast session is active.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.activity.ChannelsActivity;
import tv.talbetro.talbetro.activity.DocumentaryActivity;
import tv.talbetro.talbetro.activity.MovieDetailsActivity;
import tv.talbetro.talbetro.activity.MoviesActivity;
import tv.talbetro.talbetro.activity.RadiosActivity;
import tv.talbetro.talbetro.activity.SongsActivity;
import tv.talbetro.talbetro.adapter.BannerAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.model.Banner;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.Documentary;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.net.CachePrefs;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.PlayServicesChecker;
import tv.talbetro.talbetro.widget.BannerViewPager;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Acts as its own Volley success and error listener and as the click listener for every header,
 * item and the retry snackbar action, so all routing goes through onResponse, onErrorResponse and
 * onClick.
 */
public class HomeFragment extends BasePlayerFragment implements Response.Listener<JSONObject>, Response.ErrorListener, View.OnClickListener {

    /**
     * Gets its adapter in populateBanners, or is set to GONE there when the response has no
     * banners.
     */
    private BannerViewPager bannerPager;
    /**
     * Non-null only while a load dialog is showing; loadHomeData skips creating a second one when
     * this is set, and every place that dismisses it also clears it.
     */
    private ProgressDialog progressDialog;
    private BannerAdapter bannerAdapter;
    /**
     * Both snackbars use LENGTH_INDEFINITE, so they stay up until onPause or onStatusChanged
     * dismisses them.
     */
    private Snackbar offlineSnackbar;
    private Snackbar errorSnackbar;
    private ScrollView scrollView;
    /**
     * Rebuilt by populateChannels on every draw; channel item tags and the resultTag of request
     * 4454 are indices into this list.
     */
    private ArrayList<Channel> channels;
    private ArrayList<Documentary> documentaries;
    private ArrayList<Song> songs;
    /**
     * Holds the image views of the documentary items that were drawn, in the same order as
     * documentaries but only for the first home_documentary_count entries, so a view index matches
     * a list index.
     */
    private ArrayList<View> documentaryViews;
    /**
     * Parallel to songs in the same way documentaryViews is parallel to documentaries; used as the
     * shared element for transitions started from onActivityResult.
     */
    private ArrayList<View> songViews;
    /**
     * Last response that passed handleApiError, whether it came from the cache or the network;
     * onSaveInstanceState writes it only when it is non-null.
     */
    private JSONObject previousResponse;

    private void bindViews(View v) {
        scrollView = v.findViewById(R.id.parentScrollView);
        bannerPager = v.findViewById(R.id.viewPagerBanners);
    }

    public HomeFragment() {
        // Passes 2 to the base player fragment; its meaning is set in that class.
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.fragment_home, container, false);
            // Binds the views before returning so that scrollView and bannerPager are ready for
            // onViewCreated and the populate methods.
            bindViews(v);
            return v;
        } catch (Exception ex) {
            // An inflation failure is printed and the base class's view is returned instead, so
            // bindViews does not run on that path.
            ex.printStackTrace();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Dismisses both snackbars so that an indefinite message is not left over from a screen
        // the user has left.
        super.onPause();
        if(offlineSnackbar != null) {
            offlineSnackbar.dismiss();
        }

        if(errorSnackbar != null) {
            errorSnackbar.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume only while a queue is still held and reports isCanceled(). Completed requests
        // clear requestQueue, so a finished load is not repeated on every resume.
        if(requestQueue != null && requestQueue.isCanceled()) {
            // Reloads only when Play Services are available; otherwise checkCastSession starts
            // request 4457 and the reload happens in onActivityResult.
            if(checkCastSession()) {
                loadHomeData(getView());
            }
        }

        // Shows the offline message only when none is on screen yet, so repeated resumes while
        // offline do not stack snackbars.
        if ((offlineSnackbar == null || !offlineSnackbar.isShown()) && !NetworkUtils.isOnline(getActivity())) {
            showOfflineSnackbar((ViewGroup) getView());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(previousResponse != null) {
            // The whole response is stored as a string so that onViewCreated can rebuild the
            // screen after recreation without a network call.
            outState.putString("saveStatePreviousResponse", previousResponse.toString());
            outState.putInt("saveStateScrollPosition", scrollView.getScrollY());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh start loads data only once Play Services are confirmed available, the same gate
        // used by onResume.
        if(savedInstanceState == null) {
            if(checkCastSession()) {
                loadHomeData(getView());
            }
        } else {
            // Restores from saved state by running the same steps as onResponse, except that
            // nothing is cached and no request is sent.
            String response = savedInstanceState.getString("saveStatePreviousResponse");
            if(response != null) {
                Activity activity = getActivity();

                try {
                    previousResponse = new JSONObject(response);
                    JSONArray dataArray = previousResponse.getJSONArray("data");
                    final int screenWidth = NetworkUtils.getScreenWidth(activity);

                    populateBanners(dataArray);
                    float buttonCount = 0.0f;
                    buttonCount += populateChannels(dataArray, activity, screenWidth);
                    buttonCount += populateMovies(dataArray, activity, screenWidth);
                    buttonCount += populateRadios(dataArray, activity, screenWidth);
                    buttonCount += populateDocumentaries(dataArray, activity, screenWidth);
                    buttonCount += populateSongs(dataArray, activity, screenWidth);

                    // In portrait the header button width depends on how many sections have
                    // content. For example, with a screen 1080 px wide and 2 non-empty sections,
                    // each button gets (int)(1080 / 2) = 540 px; with 3 or more, each gets 1080 /
                    // 3 = 360 px.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (buttonCount >= 3) {
                            int buttonWidth = (int) (screenWidth / 3f);
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarChannels));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarMovies));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarRadios));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarDocumentaries));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarSongs));
                        } else {
                            int buttonWidth = (int) (screenWidth / buttonCount);
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarChannels));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarMovies));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarRadios));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarDocumentaries));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarSongs));
                        }
                    }
                } catch (JSONException e) {
                    // A saved string that no longer parses, or that has no "data" array, leaves
                    // the screen empty with no reload.
                    e.printStackTrace();
                }
            } else {
                // Saved state with no response, meaning no load had finished before recreation,
                // reloads right away without the Play Services check.
                loadHomeData(getView());
            }
        }
    }

    /**
     * Renders the cached copy at once, then refreshes from the network when online. Calling this
     * again cancels any pending request first, so only one response reaches onResponse().
     */
    public void loadHomeData(View v) {
        FragmentActivity activity = getActivity();

        // Key "2" is the same key onResponse() writes successful responses to. A cached entry that fails to
        // parse is ignored, and the network refresh still runs.
        String homeData = CachePrefs.getPreference(activity, "2");
        if (homeData != null) {
            try {
                onResponse(new JSONObject(homeData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (NetworkUtils.isOnline(activity)) {
            // Cancels any earlier request before sending a new one, so responses from overlapping
            // loads do not both reach onResponse.
            cancelPendingRequest();
            enqueueRequest(RequestGenerator.getHomeData(activity, this, this));

            // A dialog that is already open is reused, so repeated calls such as retry taps do not
            // open a second one.
            if (progressDialog == null)
                progressDialog = ProgressDialog.show(activity, getString(R.string.loading),
                        getString(R.string.please_wait));
        } else {
            // Offline path: the dialog is closed, the connectivity watch is started and the
            // offline snackbar is shown; a cached copy drawn above stays on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            startConnectivityWatch(0);
            showOfflineSnackbar((ViewGroup) v);
        }
    }

    /**
     * Changes only the width and keeps the view's other layout parameters; the view must already
     * have layout parameters from its parent.
     */
    private void setButtonWidth(int buttonWidth, View view) {
        ViewGroup.LayoutParams layoutParams;

        layoutParams = view.getLayoutParams();
        layoutParams.width = buttonWidth;
        view.setLayoutParams(layoutParams);
    }

    private void showOfflineSnackbar(ViewGroup v) {
        Drawable pencil = ContextCompat.getDrawable(getActivity(), R.drawable.ic_cloud_off_black_24dp);
        final int dimenHeight = pencil.getIntrinsicHeight();
        // Explicit bounds are needed because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws a drawable only at the bounds already set on it.
        pencil.setBounds(0, 0, pencil.getIntrinsicWidth(), dimenHeight);
        // Anchors the snackbar on the first child of the given view group rather than on the group
        // itself.
        offlineSnackbar = SnackbarHelper.makeSnackbar(v.getChildAt(0), R.string.message_you_are_offline, Snackbar.LENGTH_INDEFINITE);
        TextView text = offlineSnackbar.getView().findViewById(R.id.snackbar_text);
        text.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_medium));
        text.setCompoundDrawables(pencil, null, null, null);
        text.setGravity(Gravity.CENTER);
        offlineSnackbar.show();
    }

    @Override
    public void onResponse(JSONObject response) {
        // Clearing the queue marks that no request is pending; onResume and the 4457 result check
        // this field before they reload.
        requestQueue = null;
        Activity activity = getActivity();
        // A null activity means the fragment is detached, so the response is dropped without
        // drawing, caching or touching the dialog.
        if (activity != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {
                // When handleApiError reports an error, the response is neither cached nor drawn,
                // and a loading dialog is shown again while the base class handles it; onRetry
                // below calls loadHomeData.
                if (!handleApiError(response, 0L)) {
                    previousResponse = response;
                    // Overwrites the cached copy that loadHomeData reads back under the same key
                    // on the next load.
                    CachePrefs.putPreference(activity, "2", response.toString());
                    // A response without a "data" array throws here and goes to the analytics log
                    // below; the populate methods catch their own parsing errors.
                    JSONArray dataArray = response.getJSONArray("data");
                    final int screenWidth = NetworkUtils.getScreenWidth(activity);

                    // Banners do not count toward buttonCount because they have no header button.
                    populateBanners(dataArray);
                    float buttonCount = 0.0f;
                    buttonCount += populateChannels(dataArray, activity, screenWidth);
                    buttonCount += populateMovies(dataArray, activity, screenWidth);
                    buttonCount += populateRadios(dataArray, activity, screenWidth);
                    buttonCount += populateDocumentaries(dataArray, activity, screenWidth);
                    buttonCount += populateSongs(dataArray, activity, screenWidth);

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (buttonCount >= 3) {
                            int buttonWidth = (int) (screenWidth / 3f);
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarChannels));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarMovies));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarRadios));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarDocumentaries));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarSongs));
                        } else {
                            int buttonWidth = (int) (screenWidth / buttonCount);
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarChannels));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarMovies));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarRadios));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarDocumentaries));
                            setButtonWidth(buttonWidth, activity.findViewById(R.id.buttonBarSongs));
                        }
                    }
                } else {
                    progressDialog = ProgressDialog.show(activity, getString(R.string.loading),
                            getString(R.string.please_wait));
                }
            } catch (JSONException e) {
                try {
                    // Logs the raw response body under "JsonError"; any failure while logging is
                    // ignored so that the callback cannot crash.
                    AnalyticsEvents.logError(getActivity(), getClass().getName(), "JsonError", response.toString());
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    protected void onStreamResolved(DownloadItem item) {

    }

    @Override
    protected void onStatusChanged(int status) {
        // Runs only while attached; the status value is not read, and any change leads to a full
        // reload.
        if (getActivity() != null) {
            // The offline message is removed before reloading; if the device is still offline,
            // loadHomeData shows it again.
            if (offlineSnackbar != null && offlineSnackbar.isShown()) {
                offlineSnackbar.dismiss();
            }

            loadHomeData(getView());
        }
    }

    /**
     * Uses the first element of dataArray that has a "banners" key and ignores any later ones;
     * numeric Banner fields are passed as zero.
     */
    private void populateBanners(JSONArray dataArray) {
        ArrayList<Banner> banners = new ArrayList<>();
        JSONArray bannerArray = null;

        try {
            int i;
            for (i = 0; i < dataArray.length(); i++) {
                JSONObject oData = dataArray.getJSONObject(i);
                if (oData.has("banners")) {
                    bannerArray = oData.getJSONArray("banners");
                    break;
                }
            }

            if (bannerArray != null) {
                for (i = 0; i < bannerArray.length(); i++) {
                    JSONObject oBanner = bannerArray.getJSONObject(i);
                    Banner iter = new Banner(0, oBanner.getString("title"),
                            oBanner.getString("description"), 0, 0, oBanner.getString("image_url"));
                    banners.add(iter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A response without banners hides the pager rather than leaving an empty strip.
        if (!banners.isEmpty()) {
            bannerAdapter = new BannerAdapter(getActivity(), banners);
            bannerPager.setAdapter(bannerAdapter);
        } else {
            bannerPager.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the channels field, so indices held by older item tags refer to the new list after
     * a redraw. Returns 1 if at least one channel was parsed, otherwise 0.
     */
    private int populateChannels(JSONArray dataArray, Activity activity, int screenWidth) {
        channels = new ArrayList<>();
        JSONArray channelsArray = null;

        try {
            int i;
            for (i = 0; i < dataArray.length(); i++) {
                JSONObject oData = dataArray.getJSONObject(i);
                if (oData.has("channels")) {
                    channelsArray = oData.getJSONArray("channels");
                    break;
                }
            }

            if (channelsArray != null) {
                for (i = 0; i < channelsArray.length(); i++) {
                    JSONObject oChannel = channelsArray.getJSONObject(i);

                    // A missing "favorite" value becomes 0 through optInt; the other keys are
                    // required and throw when missing.
                    Channel iter = new Channel(oChannel.getInt("cid"), oChannel.getString("name"),
                            oChannel.getString("country_name"), "",
                            oChannel.getString("stb_image"), (byte) oChannel.optInt("favorite"));
                    channels.add(iter);
                }
            }

            // Runs inside the try, so a JSONException while parsing skips the grid rebuild.
            populateMyChannels(activity, screenWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !channels.isEmpty() ? 1 : 0;
    }

    /**
     * Lays out at most home_channel_count channels: the first half of that count in row 1 and the
     * rest in row 2. For example, with a count of 8 and 6 channels, items 0 to 3 go in row 1 and
     * items 4 and 5 go in row 2.
     */
    private void populateMyChannels(Activity activity, int screenWidth) {
        LinearLayout layoutRow1 = activity.findViewById(R.id.layoutMyChannelsRow1);
        LinearLayout layoutRow2 = activity.findViewById(R.id.layoutMyChannelsRow2);
        // Both rows are cleared first, so redrawing from the cache and then from the network does
        // not add duplicate items.
        layoutRow1.removeAllViews();
        layoutRow2.removeAllViews();

        if (channels.size() > 0) {
            final View buttonBar = activity.findViewById(R.id.buttonBarChannels);
            buttonBar.setOnClickListener(this);
            buttonBar.setEnabled(true);
            buttonBar.setVisibility(View.VISIBLE);

            final View buttonChannel = activity.findViewById(R.id.buttonMyChannels);
            buttonChannel.setVisibility(View.VISIBLE);
            buttonChannel.findViewById(R.id.textViewMyChannels).setOnClickListener(this);

            LinearLayout.LayoutParams layoutParams;
            layoutRow1.setVisibility(View.VISIBLE);

            final int totalChannels = getResources().getInteger(R.integer.home_channel_count);
            // Row 2 is made visible only when there are more channels than fit in row 1; with a
            // count of 8, that means 5 or more.
            if (channels.size() > (totalChannels / 2)) {
                layoutRow2.setVisibility(View.VISIBLE);
            }

            LayoutInflater inflater = activity.getLayoutInflater();
            // Every item has the same width: the screen width divided by channel_column_count,
            // using integer division.
            layoutParams = new LinearLayout.LayoutParams(screenWidth / getResources().getInteger(R.integer.channel_column_count),
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < totalChannels; i++) {
                ViewGroup layout;
                // totalChannels / 2 uses integer division, so an odd count such as 7 puts 3 slots
                // in row 1 and 4 in row 2.
                layout = i < (totalChannels / 2) ? layoutRow1 : layoutRow2;

                if (i < channels.size()) {
                    final View channelItem = inflater.inflate(R.layout.item_home_channels, layout, false);
                    layout.addView(channelItem, layoutParams);

                    Channel channel = channels.get(i);
                    channelItem.setOnClickListener(this);
                    // The tag is the index into channels that onClick and CastOptionsDialog use.
                    channelItem.setTag(i);

                    ((ImageLoaderImageView) channelItem.findViewById(R.id.imageView)).setImageUrl(channel.imageUrl);
                    // When every channel fits in row 1, the loop stops after the last slot of row
                    // 1, so nothing goes into row 2.
                    if (channels.size() <= (totalChannels / 2) && i >= ((totalChannels / 2) - 1))
                        break;
                } else {
                    // The loop ends as soon as the channels run out; no spacer views are added to
                    // this grid.
                    break;
                }
            }
        }
    }

    /**
     * Movies are kept only in a local list, because each item's tag holds its Movie2 object.
     * Returns 1 when any movie was parsed.
     */
    private int populateMovies(JSONArray dataArray, Activity activity, int screenWidth) {
        ArrayList<Movie2> movies = new ArrayList<>();
        JSONArray movieArray = null;

        try {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject oData = dataArray.getJSONObject(i);
                if (oData.has("movies")) {
                    movieArray = oData.getJSONArray("movies");
                    break;
                }
            }

            if (movieArray != null) {
                for (int i = 0; i < movieArray.length(); i++) {
                    JSONObject oMovie = movieArray.getJSONObject(i);

                    // The key "realeased_date" is read as written in the response; genre_name is
                    // passed twice, writer and allow_download are optional, and one argument is
                    // drawn at random from 2 to 4 on each parse.
                    Movie2 iter = new Movie2(oMovie.getInt("id"), oMovie.getString("title"),
                            oMovie.getInt("genre_id"), oMovie.getString("genre_name"), oMovie.getString("genre_name"),
                            oMovie.getInt("lang_id"), "", new Random().nextInt(3) + 2, oMovie.getString("duration"),
                            oMovie.getString("realeased_date"), oMovie.getString("movie_poster_url"),
                            oMovie.getString("portrait_image"), oMovie.getString("movie_director"),
                            oMovie.optString("writer"), oMovie.getString("movie_desc"),
                            oMovie.getString("url"), oMovie.getString("trailer_url"), oMovie.optInt("allow_download") != 0);
                    movies.add(iter);
                }
            }

            // Parsing and view building share one try, so a JSONException on any movie skips
            // rebuilding the row.
            LinearLayout layoutRow1 = activity.findViewById(R.id.layoutMoviesRow1);
            layoutRow1.removeAllViews();

            if (movies.size() > 0) {
                layoutRow1.setVisibility(View.VISIBLE);

                final View buttonBar = activity.findViewById(R.id.buttonBarMovies);
                buttonBar.setOnClickListener(this);
                buttonBar.setEnabled(true);
                buttonBar.setVisibility(View.VISIBLE);

                final View buttonMovie = activity.findViewById(R.id.buttonMovies);
                buttonMovie.setVisibility(View.VISIBLE);
                buttonMovie.findViewById(R.id.textViewMovies).setOnClickListener(this);

                LayoutInflater inflater = activity.getLayoutInflater();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / getResources().getInteger(R.integer.movie_column_count), ViewGroup.LayoutParams.WRAP_CONTENT);

                // The row always gets home_movie_count slots; for example, with a count of 6 and 4
                // movies, two empty spacer views of the same width keep the columns aligned.
                for (int i = 0; i < getResources().getInteger(R.integer.home_movie_count); i++) {
                    if (i < movies.size()) {
                        final View movieItem = inflater.inflate(R.layout.item_home_movies, layoutRow1, false);
                        layoutRow1.addView(movieItem, layoutParams);

                        Movie2 movie = movies.get(i);
                        ImageLoaderImageView imageLoaderImageView = movieItem.findViewById(R.id.imageView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            imageLoaderImageView.setTransitionName("transitionNameMovieThumbnail" + movie.id);
                        imageLoaderImageView.setImageUrl(movies.get(i).imageUrl);
                        ((TextView) movieItem.findViewById(R.id.textViewMovieName)).setText(movie.title);
                        movieItem.setOnClickListener(this);
                        // Stores the model object itself, so a movie click does not depend on any
                        // list index.
                        movieItem.setTag(movie);
                    } else {
                        final View itemView = new View(activity);
                        itemView.setLayoutParams(layoutParams);
                        layoutRow1.addView(itemView);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !movies.isEmpty() ? 1 : 0;
    }

    /**
     * Works like populateMovies: the list is local, tags hold RadioChannel objects, and the row is
     * padded with spacers up to home_radio_count.
     */
    private int populateRadios(JSONArray dataArray, Activity activity, int screenWidth) {
        ArrayList<RadioChannel> radios = new ArrayList<>();
        JSONArray radioArray = null;

        try {
            int i;
            for (i = 0; i < dataArray.length(); i++) {
                JSONObject oData = dataArray.getJSONObject(i);
                if (oData.has("radio")) {
                    radioArray = oData.getJSONArray("radio");
                    break;
                }
            }

            if (radioArray != null) {
                for (i = 0; i < radioArray.length(); i++) {
                    JSONObject oRadio = radioArray.getJSONObject(i);

                    // The description is optional and the other keys are required; items show only
                    // an image and no title.
                    RadioChannel iter = new RadioChannel(oRadio.getInt("id"), oRadio.getString("title"),
                            oRadio.optString("description"), oRadio.getString("image"),
                            "", oRadio.getString("url"));
                    radios.add(iter);
                }
            }

            LinearLayout layoutRow1 = activity.findViewById(R.id.layoutRadioRow1);
            layoutRow1.removeAllViews();

            if (radios.size() > 0) {
                layoutRow1.setVisibility(View.VISIBLE);

                final View buttonBar = activity.findViewById(R.id.buttonBarRadios);
                buttonBar.setOnClickListener(this);
                buttonBar.setEnabled(true);
                buttonBar.setVisibility(View.VISIBLE);

                final View buttonRadio = activity.findViewById(R.id.buttonRadio);
                buttonRadio.setVisibility(View.VISIBLE);
                buttonRadio.findViewById(R.id.textViewRadioChannels).setOnClickListener(this);

                LayoutInflater inflater = activity.getLayoutInflater();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / getResources().getInteger(R.integer.radio_column_count), ViewGroup.LayoutParams.WRAP_CONTENT);

                for (i = 0; i < getResources().getInteger(R.integer.home_radio_count); i++) {
                    if (i < radios.size()) {
                        final View radioItem = inflater.inflate(R.layout.item_home_radio_channels, layoutRow1, false);
                        layoutRow1.addView(radioItem, layoutParams);

                        RadioChannel radioChannel = radios.get(i);
                        ImageLoaderImageView imageLoaderImageView = radioItem.findViewById(R.id.imageView);
                        imageLoaderImageView.setImageUrl(radioChannel.imageUrl);
                        radioItem.setOnClickListener(this);
                        radioItem.setTag(radioChannel);
                    } else {
                        // A blank view with the same fixed width fills each empty slot, so the row
                        // keeps its column grid.
                        final View itemView = new View(activity);
                        itemView.setLayoutParams(layoutParams);
                        layoutRow1.addView(itemView);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !radios.isEmpty() ? 1 : 0;
    }

    /**
     * Rebuilds both documentaries and documentaryViews; item tags are indices into both. Returns 1
     * when any documentary was parsed.
     */
    private int populateDocumentaries(JSONArray dataArray, Activity activity, int screenWidth) {
        documentaries = new ArrayList<>();
        documentaryViews = new ArrayList<>();
        JSONArray docsArray = null;

        try {
            int i;
            for (i = 0; i < dataArray.length(); i++) {
                JSONObject oData = dataArray.getJSONObject(i);
                if (oData.has("documentary")) {
                    docsArray = oData.getJSONArray("documentary");
                    break;
                }
            }

            if (docsArray != null) {
                for (i = 0; i < docsArray.length(); i++) {
                    JSONObject oDoc = docsArray.getJSONObject(i);

                    // Every key here is required, so a single missing field ends parsing and skips
                    // drawing the row.
                    Documentary iter = new Documentary(oDoc.getInt("id"), oDoc.getString("title"),
                            oDoc.getString("description"), oDoc.getString("docm_poster"),
                            oDoc.getString("lang_id"), oDoc.getString("docm_cat_id"),
                            "", oDoc.getString("docm_url"));
                    documentaries.add(iter);
                }
            }

            LinearLayout layoutRow1 = activity.findViewById(R.id.layoutDocumentariesRow1);
            layoutRow1.removeAllViews();

            if (documentaries.size() > 0) {
                layoutRow1.setVisibility(View.VISIBLE);

                final View buttonBar = activity.findViewById(R.id.buttonBarDocumentaries);
                buttonBar.setOnClickListener(this);
                buttonBar.setEnabled(true);
                buttonBar.setVisibility(View.VISIBLE);

                final View buttonDoc = activity.findViewById(R.id.buttonDocumentaries);
                buttonDoc.setVisibility(View.VISIBLE);
                buttonDoc.findViewById(R.id.textViewDocumentaries).setOnClickListener(this);

                LayoutInflater inflater = activity.getLayoutInflater();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth /
                        getResources().getInteger(R.integer.documentary_column_count), ViewGroup.LayoutParams.WRAP_CONTENT);

                for (i = 0; i < getResources().getInteger(R.integer.home_documentary_count); i++) {
                    if (i < documentaries.size()) {
                        final View documentaryItem = inflater.inflate(R.layout.item_home_documentaries, layoutRow1, false);
                        layoutRow1.addView(documentaryItem, layoutParams);

                        Documentary documentary = documentaries.get(i);
                        ImageLoaderImageView imageLoaderImageView = documentaryItem.findViewById(R.id.imageView);
                        documentaryViews.add(imageLoaderImageView);
                        // Asks the image loader for an image the width of a column, with a height
                        // of 0.
                        ImageSize targetImageSize = new ImageSize(layoutParams.width, 0);
                        imageLoaderImageView.setImageUrlWithOptions(documentary.imageUrl, targetImageSize);
                        ((TextView) documentaryItem.findViewById(R.id.textViewTitle)).setText(documentary.title);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            imageLoaderImageView.setTransitionName("transitionNameDocumentaryThumbnail" + documentary.id);
                        documentaryItem.setOnClickListener(this);
                        // The tag is an index rather than the object, because onClick and the cast
                        // dialog result both look the item up in documentaries.
                        documentaryItem.setTag(i);
                    } else {
                        final View itemView = new View(activity);
                        itemView.setLayoutParams(layoutParams);
                        layoutRow1.addView(itemView);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !documentaries.isEmpty() ? 1 : 0;
    }

    /**
     * Rebuilds songs and songViews like populateDocumentaries; item tags are indices into both.
     * Returns 1 when any song was parsed.
     */
    private int populateSongs(JSONArray dataArray, Activity activity, int screenWidth) {
        songs = new ArrayList<>();
        songViews = new ArrayList<>();
        JSONArray songArray = null;

        try {
            int songIter;
            for (songIter = 0; songIter < dataArray.length(); songIter++) {
                JSONObject oData = dataArray.getJSONObject(songIter);
                if (oData.has("song")) {
                    songArray = oData.getJSONArray("song");
                    break;
                }
            }

            if (songArray != null) {
                Song iter;
                for (songIter = 0; songIter < songArray.length(); songIter++) {
                    JSONObject oSong = songArray.getJSONObject(songIter);

                    // Passes cat_id as the first argument; language is optional, and the other
                    // keys are required.
                    iter = new Song(oSong.getInt("cat_id"), oSong.getString("title"),
                            oSong.getString("singer"), oSong.getString("description"),
                            oSong.optString("language"), "",
                            oSong.getString("song_poster"), "");
                    songs.add(iter);
                }
            }

            LinearLayout layoutRow1 = activity.findViewById(R.id.layoutSongsRow1);
            layoutRow1.removeAllViews();

            if (songs.size() > 0) {
                final View buttonBar = activity.findViewById(R.id.buttonBarSongs);
                buttonBar.setOnClickListener(this);
                buttonBar.setEnabled(true);
                buttonBar.setVisibility(View.VISIBLE);

                layoutRow1.setVisibility(View.VISIBLE);

                final View buttonSong = activity.findViewById(R.id.buttonSongs);
                buttonSong.setVisibility(View.VISIBLE);
                buttonSong.findViewById(R.id.textViewSongs).setOnClickListener(this);

                LayoutInflater inflater = activity.getLayoutInflater();
                // The column width is computed once and used for both the item layout and the
                // image loader's target width.
                int itemWidth = screenWidth / getResources().getInteger(R.integer.song_column_count);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                for (songIter = 0; songIter < getResources().getInteger(R.integer.home_song_count); songIter++) {
                    if (songIter < songs.size()) {
                        final View songItem = inflater.inflate(R.layout.item_home_songs, layoutRow1, false);
                        layoutRow1.addView(songItem, layoutParams);

                        Song song = songs.get(songIter);
                        ImageLoaderImageView imageLoaderImageView = songItem.findViewById(R.id.imageView);
                        songViews.add(imageLoaderImageView);

                        ImageSize targetImageSize = new ImageSize(itemWidth, 0);
                        imageLoaderImageView.setImageUrlWithOptions(song.imageUrl, targetImageSize);
                        ((TextView) songItem.findViewById(R.id.textViewTitle)).setText(song.title);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            imageLoaderImageView.setTransitionName("transitionNameSongThumbnail" + song.id);
                        songItem.setOnClickListener(this);
                        songItem.setTag(songIter);
                    } else {
                        final View itemView = new View(activity);
                        // Spacers here use weight 1 with zero width instead of the fixed column
                        // width that the other rows use.
                        itemView.setLayoutParams(new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        layoutRow1.addView(itemView);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return !songs.isEmpty() ? 1 : 0;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Logs the Volley error message; any failure while logging is ignored, so cleanup
            // below still runs.
            AnalyticsEvents.logError(getActivity(), getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception ex) {

        }

        // Clearing the queue lets onResume and the 4457 result path treat the load as no longer
        // pending.
        requestQueue = null;
        if (getActivity() != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The Retry action uses this fragment as its listener; Android's snackbar action
            // button has the id snackbar_action, which onClick handles by calling loadHomeData.
            errorSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, this);
            errorSnackbar.show();
        }
    }

    @Override
    protected void onRetry(long errorFlags) {
        // The error flags are ignored and a full reload runs.
        loadHomeData(getView());
    }

    @Override
    public void onClick(View v) {
        // Headers open the full list screens; items open detail screens. While casting, channel,
        // documentary and song clicks go through CastOptionsDialog, whose request code (4454, 4455
        // or 4456) selects the branch in onActivityResult.
        switch (v.getId()) {
            case R.id.textViewMyChannels:
            case R.id.buttonBarChannels:
                startActivity(new Intent(getActivity(), ChannelsActivity.class));
                break;

            case R.id.textViewDocumentaries:
            case R.id.buttonBarDocumentaries:
                if (isCasting()) {
                    // Position -1 means the whole section rather than one item; onActivityResult
                    // then opens the list screen without a shared element.
                    CastOptionsDialog.newInstance(-1, this, 4455).show(getFragmentManager(),
                            "Cast Options");
                } else {
                    startActivity(new Intent(getActivity(), DocumentaryActivity.class));
                }
                break;

            case R.id.textViewMovies:
            case R.id.buttonBarMovies:
                startActivity(new Intent(getActivity(), MoviesActivity.class));
                break;

            case R.id.textViewRadioChannels:
            case R.id.buttonBarRadios:
                if (isCasting()) {
                    // While casting, radio playback first asks for confirmation; the Yes handler
                    // is RadiosDialogClickListener.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.confirmation_stop_chrome_cast)
                            .setTitle(R.string.confirmation_stop_chrome_cast_title)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, new RadiosDialogClickListener(this))
                            .show();
                } else {
                    startActivity(new Intent(getActivity(), RadiosActivity.class));
                }
                break;

            case R.id.textViewSongs:
            case R.id.buttonBarSongs:
                if (isCasting()) {
                    CastOptionsDialog.newInstance(-1, this, 4456).show(getFragmentManager(),
                            "Cast Options");
                } else {
                    startActivity(new Intent(getActivity(), SongsActivity.class));
                }
                break;

            case R.id.layoutChannelItem:
                if (isCasting()) {
                    // The tag is the channel's index, which comes back as resultTag for request
                    // 4454.
                    CastOptionsDialog.newInstance((Integer) v.getTag(), this, 4454).show(getFragmentManager(),
                            "Cast Options");
                } else {
                    Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                    intent.putExtra("extraChannel", channels.get((Integer) v.getTag()));
                    startActivity(intent);
                }
                break;

            case R.id.layoutMovieItem:
                // Movies have no casting branch and open their details directly from the tag's
                // Movie2.
                Movie2 movie = (Movie2) v.getTag();
                // This intent variable is declared in the movie case and reused by later cases,
                // which a switch body allows because it is a single scope; each case assigns it
                // before use.
                Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
                intent.putExtra("extraMovie", movie);
                intent.putExtra("extraImageTransitionName", "transitionNameMovieThumbnail" + movie.id);
                intent.putExtra("extraFromHomeScreen", true);
                // The shared element is the item's image view, under the transition name
                // populateMovies gave it.
                IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(), v.findViewById(R.id.imageView),
                        "transitionNameMovieThumbnail" + movie.id).toBundle());
                break;

            case R.id.snackbar_action:
                // Reached through the Retry action of the error snackbar.
                loadHomeData(getView());
                break;

            case R.id.layoutRadioChannelItem:
                if (isCasting()) {
                    // Same confirmation as the radio header, but RadioChannelClickListener also
                    // receives the clicked view, so it has the item's tag.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.confirmation_stop_chrome_cast)
                            .setTitle(R.string.confirmation_stop_chrome_cast_title)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, new RadioChannelClickListener(this, v))
                            .show();
                } else {
                    RadioChannel channel = (RadioChannel) v.getTag();
                    intent = new Intent(getActivity(), RadiosActivity.class);
                    // Passes only the station id; RadiosActivity receives it as the station to
                    // start with.
                    intent.putExtra("extraInitialRadioChannelId", channel.id);
                    startActivity(intent);
                }
                break;

            case R.id.layoutDocumentaryItem:
                if (isCasting()) {
                    // The break inside the if skips the direct launch below while casting.
                    CastOptionsDialog.newInstance((Integer) v.getTag(), this, 4455).show(getFragmentManager(), "Cast Options");
                    break;
                }

                Documentary doc = documentaries.get((Integer) v.getTag());
                intent = new Intent(getActivity(), DocumentaryActivity.class);
                intent.putExtra("extraInitialDocumentaryId", doc.id);
                intent.putExtra("extraImageUrl", doc.imageUrl);
                IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(), v.findViewById(R.id.imageView),
                        "transitionNameDocumentaryThumbnail" + doc.id).toBundle());
                break;

            case R.id.layoutSongItem:
                if (isCasting()) {
                    CastOptionsDialog.newInstance((Integer) v.getTag(), this, 4456).show(getFragmentManager(),
                            "Cast Options");
                } else {
                    Song song = songs.get((Integer) v.getTag());
                    intent = new Intent(getActivity(), SongsActivity.class);
                    intent.putExtra("extraInitialSongId", song.id);
                    intent.putExtra("extraImageUrl", song.imageUrl);
                    IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                            getActivity(), v.findViewById(R.id.imageView),
                            "transitionNameSongThumbnail" + song.id).toBundle());
                }
                break;
        }
    }

    /**
     * Runs the Play Services check with request code 4457 and returns whether the services are
     * available now; when they are not, the check's outcome comes back through onActivityResult.
     */
    private boolean checkCastSession() {
        PlayServicesChecker servicesChecker = new PlayServicesChecker(new EmptyChannelCallback(this));
        servicesChecker.checkPlayServices(getActivity(), 4457);
        return servicesChecker.isAvailable();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled dialog or check leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            boolean castVideo;
            switch (requestCode) {
                case 4457:
                    // Reloads after the Play Services check unless a queue is still held and
                    // reports isCanceled().
                    if(requestQueue == null || !requestQueue.isCanceled()) {
                        loadHomeData(getView());
                    }
                    break;

                case 4454:
                    // The position defaults to 0 when resultTag is missing. It indexes the
                    // channels list built by the most recent draw.
                    int position2 = data.getIntExtra("resultTag", 0);
                    Channel channel = channels.get(position2);
                    Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                    intent.putExtra("extraChannel", channel);
                    // castVideo defaults to true when the extra is missing.
                    castVideo = data.getBooleanExtra("resultCastVideo", true);
                    // When resultCastVideo is false, setPlayLocally(true) is called. Otherwise the
                    // channel screen is told through extraCastToDevice.
                    if (!castVideo) {
                        setPlayLocally(true);
                    } else {
                        intent.putExtra("extraCastToDevice", true);
                    }

                    startActivity(intent);
                    break;

                case 4456:
                    castVideo = data.getBooleanExtra("resultCastVideo", true);
                    if (!castVideo) {
                        setPlayLocally(true);
                    }

                    // The song position comes from an item tag, and tags exist only for drawn
                    // items, so it is within songViews; -1 from the header opens the list with no
                    // transition.
                    intent = new Intent(getActivity(), SongsActivity.class);
                    int position3 = data.getIntExtra("resultTag", 0);
                    if (position3 != -1) {
                        Song song = songs.get(position3);
                        intent.putExtra("extraInitialSongId", song.id);
                        intent.putExtra("extraImageUrl", song.imageUrl);
                        IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(), songViews.get(position3),
                                "transitionNameSongThumbnail" + song.id).toBundle());
                    } else {
                        startActivity(intent);
                    }

                    break;

                case 4455:
                    castVideo = data.getBooleanExtra("resultCastVideo", true);
                    if (!castVideo) {
                        setPlayLocally(true);
                    }

                    // Handled like the song result: the position indexes documentaries and
                    // documentaryViews, and -1 opens the documentary list screen without a shared
                    // element.
                    intent = new Intent(getActivity(), DocumentaryActivity.class);
                    int position1 = data.getIntExtra("resultTag", 0);
                    if (position1 != -1) {
                        Documentary documentary = documentaries.get(position1);
                        intent.putExtra("extraInitialDocumentaryId", documentary.id);
                        intent.putExtra("extraImageUrl", documentary.imageUrl);
                        IntentLauncher.startActivity(getActivity(), intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(), documentaryViews.get(position1),
                                "transitionNameDocumentaryThumbnail" + documentary.id).toBundle());
                    } else {
                        startActivity(intent);
                    }
                    break;
            }
        }
    }
}
