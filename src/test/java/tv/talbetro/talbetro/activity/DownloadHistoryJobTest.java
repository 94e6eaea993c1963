package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

/**
 * The backend pages history ten at a time, so the twelve entries added below fill one full page
 * and a second page of two.
 */
public class DownloadHistoryJobTest extends JobTest {

    /**
     * The history lists the backend's first page and, scrolled to its end, the next one. It is
     * started directly: My downloads, whose menu opens it, stops at the SDK's licence refusal.
     */
    @Test
    public void pagesLoadFromBackend() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        LocalBackend.addHistory(USER, 12);
        DownloadHistoryActivity history = start(DownloadHistoryActivity.class, new Intent(main, DownloadHistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.recyclerViewDownloads);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        // Binding the last row of the first page is what the wait below expects to bring in the
        // second page.
        row(list, 9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // After the second page loads both counters read 1, so pages count from zero.
        assertEquals(1, history.currentPage);
        assertEquals(1, history.lastPage);
    }
}
