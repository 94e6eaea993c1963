package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MainActivity;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.widget.BannerViewPager;

public class HomeJobTest extends JobTest {

    /** After login Home shows the backend's banners and a row of each kind of the catalogue. */
    @Test
    public void showsBannersAndRows() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        BannerViewPager banners = main.findViewById(R.id.viewPagerBanners);
        waitFor(() -> banners.getViewPager().getAdapter() != null);
        assertEquals(2, banners.getViewPager().getAdapter().getCount());
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.layoutMyChannelsRow1)).getChildCount());
        ViewGroup movies = main.findViewById(R.id.layoutMoviesRow1);
        assertEquals("The Long Road", ((TextView) movies.getChildAt(0).findViewById(R.id.textViewMovieName)).getText());
        ViewGroup radios = main.findViewById(R.id.layoutRadioRow1);
        assertEquals("Radio One", ((RadioChannel) radios.getChildAt(0).getTag()).name);
        ViewGroup docs = main.findViewById(R.id.layoutDocumentariesRow1);
        assertEquals("Deep Sea", ((TextView) docs.getChildAt(0).findViewById(R.id.textViewTitle)).getText());
        ViewGroup songs = main.findViewById(R.id.layoutSongsRow1);
        assertEquals("Morning Song", ((TextView) songs.getChildAt(0).findViewById(R.id.textViewTitle)).getText());
    }
}
