package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class RecentlyWatchedJobTest extends JobTest {

    /** A documentary watched for six minutes shows under its tab and resumes from there. */
    @Test
    public void showsAndResumesWhatWasWatched() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        DocumentaryActivity docs = openTabs(main, R.id.buttonBarDocumentaries, DocumentaryActivity.class,
                R.id.viewPagerDocumentaries);
        play(docs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        leave(docs);

        click(main, R.id.buttonNavigationRecentlyWatched);
        waitFor(() -> main.findViewById(R.id.viewPagerRecentlyWatched) != null);
        RecyclerView list = (RecyclerView) page(main, R.id.viewPagerRecentlyWatched, "argItemType", 3);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Deep Sea]", texts(list, R.id.textViewName).toString());
        row(list, 0).performClick();
        dialog(main, "ResumeOptions").getDialog().findViewById(R.id.buttonResume).performClick();

        DocumentaryActivity resumed = next(main, DocumentaryActivity.class);
        waitFor(() -> resumed.findViewById(R.id.videoView) != null);
        assertTrue(play(resumed).getCurrentPosition() >= 6 * 60 * 1000);
    }
}
