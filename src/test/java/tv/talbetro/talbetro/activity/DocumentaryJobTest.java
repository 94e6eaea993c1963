/*
 * Tests the documentaries screen, which is opened from Home into its tab pager. Each tab's list is
 * read from the pager page chosen by its argTabIndex argument. The lists are narrowed through the
 * fragment's search callback and the language spinner, and a documentary that was played is
 * expected to come back when the screen is reopened. The helpers below find a tab's list, the
 * names in its rows and the player's title.
 */
package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.DocumentaryFragment;
import tv.talbetro.talbetro.widget.VideoView;

public class DocumentaryJobTest extends JobTest {

    private static DocumentaryActivity documentaries(MainActivity main) throws Exception {
        return openTabs(main, R.id.buttonBarDocumentaries, DocumentaryActivity.class, R.id.viewPagerDocumentaries);
    }

    private static String names(DocumentaryActivity docs, int tab) throws Exception {
        return texts(list(docs, tab), R.id.textViewName).toString();
    }

    /**
     * Picks the pager page by its argTabIndex argument. Tab 2 is titled History and lists only Old
     * Cities.
     */
    private static RecyclerView list(DocumentaryActivity docs, int tab) throws Exception {
        return (RecyclerView) page(docs, R.id.viewPagerDocumentaries, "argTabIndex", tab)
                .findViewById(R.id.recyclerViewDocumentaries);
    }

    private static String title(DocumentaryActivity docs) {
        return text(docs, R.id.textViewVideoName);
    }

    /**
     * Documentaries are listed by category tab, language and search; a tapped one plays, and the
     * screen opens on it next time.
     */
    @Test
    public void byCategoryLanguageAndSearchThenPlay() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        DocumentaryActivity docs = documentaries(main);
        assertEquals("[Deep Sea, Old Cities]", names(docs, 0));
        assertEquals("History", ((ViewPager) docs.findViewById(R.id.viewPagerDocumentaries)).getAdapter().getPageTitle(2));
        assertEquals("[Old Cities]", names(docs, 2));
        DocumentaryFragment fragment = content(docs, DocumentaryFragment.class);
        // The query goes straight to the fragment's listener rather than through a search view. It
        // is cleared again before the language change, so only the spinner narrows the next list.
        fragment.onQueryTextChange("deep");
        waitFor(() -> names(docs, 0).equals("[Deep Sea]"));
        fragment.onQueryTextChange("");
        ((Spinner) docs.findViewById(R.id.spinnerLanguage)).setSelection(2);
        waitFor(() -> names(docs, 0).equals("[Old Cities]"));
        row(list(docs, 0), 0).performClick();
        waitFor(() -> title(docs).equals("Old Cities"));
        play(docs);
        // After leaving, reopening the screen must land on Old Cities, the documentary just
        // played, and not on Deep Sea, which it shows when nothing was played.
        leave(docs);

        DocumentaryActivity again = documentaries(main);
        waitFor(() -> title(again).equals("Old Cities"));
    }

    /** Turning the device keeps the documentary playing in the rebuilt player. */
    @Test
    public void rotationKeepsPlaying() throws Exception {
        DocumentaryActivity docs = documentaries(login(USER, PASSWORD));
        play(docs);
        rotate(docs);
        waitFor(((VideoView) docs.findViewById(R.id.videoView))::isPlaying);
        // No item was tapped, so the title is the first documentary, Deep Sea.
        assertEquals("Deep Sea", title(docs));
    }
}
