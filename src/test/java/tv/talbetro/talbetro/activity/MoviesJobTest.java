/*
 * Tests the movies catalogue against the local backend: Home's movies button, the genre tabs, a
 * movie's details, its cast pages, its play and download options, and loading while offline. Each
 * test logs in afresh through movies() or login. The helpers reach a tab's grid through its
 * argTabIndex page, open a tile's details and choose a button from the Play dialog. Tab 0 lists
 * The Long Road then City Lights, so position 0 is The Long Road and position 1 is City Lights.
 */
package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.MoviesFragment;
import tv.talbetro.talbetro.widget.VideoView;

public class MoviesJobTest extends JobTest {

    private MoviesActivity movies() throws Exception {
        return openTabs(login(USER, PASSWORD), R.id.buttonBarMovies, MoviesActivity.class, R.id.viewPagerMovies);
    }

    private static RecyclerView grid(MoviesActivity movies, int tab) throws Exception {
        return (RecyclerView) page(movies, R.id.viewPagerMovies, "argTabIndex", tab).findViewById(R.id.recyclerViewMovies);
    }

    private static String names(MoviesActivity movies, int tab) throws Exception {
        return texts(grid(movies, tab), R.id.textViewMovieName).toString();
    }

    /** Opens the details of a movie of the first tab, as a tap on its tile does. */
    private MovieDetailsActivity details(MoviesActivity movies, int position) throws Exception {
        row(grid(movies, 0), position).performClick();
        MovieDetailsActivity details = next(movies, MovieDetailsActivity.class);
        waitFor(() -> details.related != null);
        return details;
    }

    private static void playOption(MovieDetailsActivity details, int buttonId) throws Exception {
        click(details, R.id.buttonPlay);
        // Play opens a dialog fragment tagged PlayOptions, and buttonId picks its Movie or Trailer
        // button.
        dialog(details, "PlayOptions").getDialog().findViewById(buttonId).performClick();
    }

    /**
     * The catalogue shows every movie, one tab per genre, filtered by the language spinner and
     * search; the strip's left arrow shows only while it is scrolled from its start.
     */
    @Test
    public void catalogueByTabLanguageAndSearch() throws Exception {
        MoviesActivity movies = movies();
        assertEquals("Drama", ((ViewPager) movies.findViewById(R.id.viewPagerMovies)).getAdapter().getPageTitle(1));
        View leftArrow = movies.findViewById(R.id.imageViewLeftArrow);
        View tabs = movies.findViewById(R.id.tabLayoutGenre);
        assertEquals(View.GONE, leftArrow.getVisibility());
        // Scrolling the tab strip by a single pixel is enough to show the left arrow, and
        // scrolling back to 0 hides it again.
        tabs.scrollTo(1, 0);
        assertEquals(View.VISIBLE, leftArrow.getVisibility());
        tabs.scrollTo(0, 0);
        assertEquals(View.GONE, leftArrow.getVisibility());
        assertEquals("[The Long Road, City Lights]", names(movies, 0));
        assertEquals("[City Lights]", names(movies, 2));
        Spinner language = (Spinner) movies.findViewById(R.id.spinnerLanguage);
        // Language position 2 empties tab 0, and position 1 brings both movies back. The search
        // that follows then runs within that language.
        language.setSelection(2);
        waitFor(() -> names(movies, 0).equals("[]"));
        language.setSelection(1);
        waitFor(() -> names(movies, 0).equals("[The Long Road, City Lights]"));
        content(movies, MoviesFragment.class).onQueryTextChange("City");
        waitFor(() -> names(movies, 0).equals("[City Lights]"));
    }

    /** Details show synopsis, cast and related movies; Play then Movie plays it, Trailer opens the trailer. */
    @Test
    public void detailsPlayAndTrailer() throws Exception {
        MovieDetailsActivity details = details(movies(), 0);
        assertEquals("A journey home.", text(details, R.id.textViewDescription));
        ViewGroup cast = (ViewGroup) details.findViewById(R.id.layoutCast);
        assertEquals(2, cast.getChildCount());
        assertEquals("C. Actor", ((TextView) cast.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        assertEquals("City Lights", details.related.get(0).name);

        playOption(details, R.id.buttonPlayMovie);
        VideoView video = (VideoView) next(details, WatchMovieActivity.class).findViewById(R.id.videoView);
        waitFor(video::isPlaying);

        // The Trailer choice is made on the same details screen after the movie player has opened.
        // Its player is found on the next activity started from details.
        playOption(details, R.id.buttonPlayTrailer);
        waitFor(((VideoView) next(details, WatchTrailerActivity.class).findViewById(R.id.videoView))::isPlaying);
    }

    /**
     * A cast member opens that person's page with the movies they are in; drawn, a short
     * description shows as it is, and a long one is shortened beside the photo, read once, until
     * Read more shows it whole with Read less, which shortens it again.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void castMemberPage() throws Exception {
        MovieDetailsActivity details = details(movies(), 0);
        ViewGroup cast = (ViewGroup) details.findViewById(R.id.layoutCast);
        cast.getChildAt(1).performClick();
        CastActivity person = next(details, CastActivity.class);
        RecyclerView related = (RecyclerView) person.findViewById(R.id.recyclerViewRelatedMovies);
        waitFor(() -> related.getAdapter() != null);
        assertEquals("A. Director", text(person, R.id.textViewName));
        // The page is drawn before its text is read, so the shortening has a chance to run. This
        // short description is left whole.
        picture(person.getWindow().getDecorView());
        assertEquals("Film maker.", text(person, R.id.textViewDescription));
        assertEquals("[The Long Road, City Lights]", texts(related, R.id.textViewMovieName).toString());

        cast.getChildAt(0).performClick();
        CastActivity actor = next(details, CastActivity.class);
        TextView description = (TextView) actor.findViewById(R.id.textViewDescription);
        picture(actor.getWindow().getDecorView());
        String shortened = description.getText().toString();
        assertTrue(shortened, shortened.endsWith("... Read more"));
        ((Spanned) description.getText()).getSpans(shortened.length() - 1, shortened.length(), ClickableSpan.class)[0]
                .onClick(description);
        picture(actor.getWindow().getDecorView());
        String whole = description.getText().toString();
        // The 13 characters cut off are "... Read more" (3 + 1 + 4 + 1 + 4). The whole text must
        // therefore start with what the shortened one showed before that suffix.
        assertTrue(whole, whole.startsWith(shortened.substring(0, shortened.length() - 13)) && whole.endsWith("name."));
        assertEquals(336, whole.length());
        assertEquals(View.VISIBLE, actor.findViewById(R.id.buttonReadLess).getVisibility());
        click(actor, R.id.buttonReadLess);
        picture(actor.getWindow().getDecorView());
        // Read less brings back exactly the first shortened string and hides its own button.
        assertEquals(shortened, description.getText().toString());
        assertEquals(View.GONE, actor.findViewById(R.id.buttonReadLess).getVisibility());
    }

    /**
     * A movie that forbids downloads offers none; a confirmed download of one that allows it ends
     * at the SDK's download manager, refused without a licence.
     */
    @Test
    public void downloadOnlyWhereAllowed() throws Exception {
        MoviesActivity movies = movies();
        // Position 1, City Lights, forbids downloads, so its action button is gone. Position 0 is
        // the movie that gets downloaded.
        assertEquals(View.GONE, details(movies, 1).actionButton.getVisibility());
        MovieDetailsActivity details = details(movies, 0);
        click(details, R.id.buttonDownload);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.confirmation_download_movie), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled inside assertSdkRefuses, so the queued download work runs there
        // and the SDK's refusal happens within the assertion.
        assertSdkRefuses(() -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Offline, the catalogue says so and loads once the network returns. */
    @Test
    public void offlineWaitsForNetwork() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        // The network goes off before the screen opens, so its first load finds no connection. The
        // broadcast after online(true) tells the app that the network is back.
        online(false);
        MoviesActivity movies = openFromHome(main, R.id.buttonBarMovies, MoviesActivity.class);
        assertEquals(movies.getString(R.string.error_no_internet), snackbar(movies));
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ((ViewPager) movies.findViewById(R.id.viewPagerMovies)).getAdapter() != null);
        assertEquals("[The Long Road, City Lights]", names(movies, 0));
    }
}
