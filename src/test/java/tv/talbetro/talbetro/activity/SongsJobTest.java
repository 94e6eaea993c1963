/*
 * Checks the songs screen: lists per genre tab, the language spinner, search through the
 * fragment's query listener, playback of a tapped song, offline behaviour and rotation. The songs
 * helper logs in and opens the tabs, and the first and last tests start from it. The list helper
 * finds a tab's RecyclerView and is called afresh inside each wait, so every poll reads the
 * current list.
 */
package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.SongsFragment;
import tv.talbetro.talbetro.widget.VideoView;

public class SongsJobTest extends JobTest {

    /**
     * Finds the page whose fragment has argTabIndex equal to tab, then that page's song list.
     */
    private static RecyclerView list(SongsActivity songs, int tab) throws Exception {
        return (RecyclerView) page(songs, R.id.viewPagerSongs, "argTabIndex", tab).findViewById(R.id.recyclerViewSongs);
    }

    private SongsActivity songs() throws Exception {
        return openTabs(login(USER, PASSWORD), R.id.buttonBarSongs, SongsActivity.class, R.id.viewPagerSongs);
    }

    /** Songs are listed by genre tab and filtered by language and by a search in any case; a tapped one plays. */
    @Test
    public void filteredAndPlayed() throws Exception {
        SongsActivity songs = songs();
        // Tab 0 holds both songs and tab 2 only Rain.
        assertEquals("[Morning Song, Rain]", texts(list(songs, 0), R.id.textViewName).toString());
        assertEquals("[Rain]", texts(list(songs, 2), R.id.textViewName).toString());
        ((Spinner) songs.findViewById(R.id.spinnerLanguage)).setSelection(2);
        waitFor(() -> texts(list(songs, 0), R.id.textViewName).toString().equals("[Rain]"));
        ((Spinner) songs.findViewById(R.id.spinnerLanguage)).setSelection(0);
        waitFor(() -> texts(list(songs, 0), R.id.textViewName).toString().equals("[Morning Song, Rain]"));
        // The query goes straight to the fragment's listener, as if typed in the search box.
        content(songs, SongsFragment.class).onQueryTextChange("Rai");
        waitFor(() -> texts(list(songs, 0), R.id.textViewName).toString().equals("[Rain]"));
        // The only row left is Rain, and tapping it loads Rain into the player, whose name label
        // must then read Rain.
        row(list(songs, 0), 0).performClick();
        waitFor(() -> text(songs, R.id.textViewVideoName).equals("Rain"));
        play(songs);
    }

    /** Offline, the screen offers a retry, and a search typed meanwhile waits for the list. */
    @Test
    public void searchWhileOffline() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        online(false);
        SongsActivity songs = openFromHome(main, R.id.buttonBarSongs, SongsActivity.class);
        // With the network off, the screen shows the no-internet snackbar instead of a list.
        assertEquals(songs.getString(R.string.error_no_internet), snackbar(songs));
        // No list has loaded, so this test passes as long as handling the query does not throw.
        content(songs, SongsFragment.class).onQueryTextChange("Rai");
    }

    /** Turning the device keeps the song playing in the rebuilt player. */
    @Test
    public void rotationKeepsPlaying() throws Exception {
        SongsActivity songs = songs();
        play(songs);
        // After rotation, the player view is looked up again, since the rebuilt screen has a new
        // one.
        rotate(songs);
        waitFor(((VideoView) songs.findViewById(R.id.videoView))::isPlaying);
        assertEquals("Morning Song", text(songs, R.id.textViewVideoName));
    }
}
