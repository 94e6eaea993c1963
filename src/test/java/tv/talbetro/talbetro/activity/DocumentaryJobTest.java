package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.widget.VideoView;

public class DocumentaryJobTest extends JobTest {

    static DocumentaryActivity documentaries(MainActivity main) throws Exception {
        DocumentaryActivity docs = openFromHome(main, R.id.buttonBarDocumentaries, DocumentaryActivity.class);
        waitFor(() -> ((ViewPager) docs.findViewById(R.id.viewPagerDocumentaries)).getAdapter() != null);
        return docs;
    }

    static String names(DocumentaryActivity docs, int tab) throws Exception {
        return texts(list(docs, tab), R.id.textViewName).toString();
    }

    private static RecyclerView list(DocumentaryActivity docs, int tab) throws Exception {
        return (RecyclerView) page(docs, R.id.viewPagerDocumentaries, "argTabIndex", tab)
                .findViewById(R.id.recyclerViewDocumentaries);
    }

    /** Plays the current documentary from the player's play button. */
    static VideoView play(DocumentaryActivity docs) throws Exception {
        VideoView video = (VideoView) docs.findViewById(R.id.videoView);
        if (!video.isPlaying())
            click(docs, R.id.buttonPlayPauseLarge);
        waitFor(video::isPlaying);
        return video;
    }

    /** Documentaries are listed by category tab and language; a tapped one plays. */
    @Test
    public void byCategoryAndLanguageThenPlay() throws Exception {
        DocumentaryActivity docs = documentaries(login(USER, PASSWORD));
        assertEquals("[Deep Sea, Old Cities]", names(docs, 0));
        assertEquals("History", ((ViewPager) docs.findViewById(R.id.viewPagerDocumentaries)).getAdapter().getPageTitle(2));
        assertEquals("[Old Cities]", names(docs, 2));
        ((Spinner) docs.findViewById(R.id.spinnerLanguage)).setSelection(2);
        waitFor(() -> names(docs, 0).equals("[Old Cities]"));
        row(list(docs, 0), 0).performClick();
        waitFor(() -> ((TextView) docs.findViewById(R.id.textViewVideoName)).getText().toString()
                .equals("Old Cities"));
        play(docs);
    }
}
