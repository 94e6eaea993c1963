package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class RecentlyWatchedJobTest extends JobTest {

    /**
     * Plays the screen's item for this many minutes and leaves it; then Recently Watched lists it
     * alone under the tab of its type, and resumes it in the screen of this class.
     */
    private static <T extends Activity> T watchAndResume(MainActivity main, Activity screen, int minutes, int itemType,
                                                         String name, Class<T> type) throws Exception {
        play(screen);
        // Playback advances by the idled looper time, so the stored position is at least this many
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        leave(screen);

        click(main, R.id.buttonNavigationRecentlyWatched);
        waitFor(() -> main.findViewById(R.id.viewPagerRecentlyWatched) != null);
        // Here the page itself is the list, so it is cast directly instead of searched.
        RecyclerView list = (RecyclerView) page(main, R.id.viewPagerRecentlyWatched, "argItemType", itemType);
        // A count of 1: the watched item is the only entry under its type's tab.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[" + name + "]", texts(list, R.id.textViewName).toString());
        row(list, 0).performClick();
        // Resume, from the "ResumeOptions" dialog, continues from the stored position instead of
        // starting over.
        dialog(main, "ResumeOptions").getDialog().findViewById(R.id.buttonResume).performClick();
        return next(main, type);
    }

    /** A documentary watched for six minutes shows under its tab and resumes from there. */
    @Test
    public void showsAndResumesWhatWasWatched() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        DocumentaryActivity docs = openTabs(main, R.id.buttonBarDocumentaries, DocumentaryActivity.class,
                R.id.viewPagerDocumentaries);
        // Item type 3 is the documentaries tab. Six minutes is 6 * 60 * 1000 = 360000 ms.
        DocumentaryActivity resumed = watchAndResume(main, docs, 6, 3, "Deep Sea", DocumentaryActivity.class);
        waitFor(() -> resumed.findViewById(R.id.videoView) != null);
        assertTrue(play(resumed).getCurrentPosition() >= 6 * 60 * 1000);
    }

    /** A catch-up item watched for three minutes shows under the VOD tab and resumes from there. */
    @Test
    public void showsAndResumesWatchedCatchUp() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        // Item type 1 is the VOD tab. Three minutes is 180000 ms.
        VODActivity resumed = watchAndResume(main, openCatchUp(main, false, 0), 3, 1, "Night News", VODActivity.class);
        assertTrue(play(resumed).getCurrentPosition() >= 3 * 60 * 1000);
    }
}
