/*
 * Drives the channel list screen, reached from Home's channels bar, against the local backend. The
 * language spinner and the toolbar's search action view each narrow the grid, and after each
 * change the test reads the grid's adapter count and row titles. The steps run in a fixed order,
 * because the search works within whatever language is selected at that moment.
 */
package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class ChannelsJobTest extends JobTest {

    /**
     * From Home's channels bar: the language filter keeps that language's channels, a search
     * finds a channel by name within it, and a search with no match leaves the grid empty.
     */
    @Test
    public void filtersByLanguageAndSearchesByName() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.layoutMyChannelsRow1)).getChildCount() > 0);
        click(main, R.id.buttonBarChannels);
        ChannelsActivity list = next(main, ChannelsActivity.class);
        RecyclerView grid = list.findViewById(R.id.recyclerViewChannels);
        waitFor(() -> grid.getAdapter() != null);
        // With no filter, the backend's channels fill three cells. The same count comes back at
        // the end, once both filters are cleared.
        assertEquals(3, grid.getAdapter().getItemCount());

        Spinner languages = list.findViewById(R.id.spinnerLanguage);
        // Spinner entries are compared exactly as given, trailing space included. Position 2 is
        // French, position 1 is the language with two channels, and position 0 is all channels,
        // labelled all_tv_channels.
        assertEquals("French ", languages.getItemAtPosition(2));
        languages.setSelection(2);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("[Channel Two]", names(grid));
        assertEquals(list.getString(R.string.channel_language_format, "French"), text(list, R.id.textViewLanguage));

        languages.setSelection(1);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.app_bar_search).getActionView();
        // The grid is checked right after each query without waitFor, so the search is expected to
        // filter at once. The query "news" finding News 24 shows that the match ignores case.
        search.setQuery("news", false);
        assertEquals("[News 24]", names(grid));
        search.setQuery("weather", false);
        assertEquals(0, grid.getAdapter().getItemCount());
        // The query is cleared before the language goes back to position 0, so the final count of
        // 3 depends only on the language filter.
        search.setQuery("", false);
        languages.setSelection(0);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(list.getString(R.string.all_tv_channels), text(list, R.id.textViewLanguage));
    }

    private static String names(RecyclerView grid) {
        return texts(grid, R.id.textViewTitle).toString();
    }
}
