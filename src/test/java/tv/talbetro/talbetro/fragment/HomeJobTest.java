package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MainActivity;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.widget.BannerViewPager;

public class HomeJobTest extends JobTest {

    /** The colour at the middle of the picture that the view shows, once it shows one. */
    private static int colour(View view) throws Exception {
        ImageView image = view.findViewById(R.id.imageView);
        // Pictures load asynchronously, so this waits until a bitmap is set.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel avoids any edge; a 200x100 bitmap is sampled at (100,50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * After login Home shows the backend's banners and a row of each kind of the catalogue, with
     * the pictures that the backend serves for the channels and movies.
     */
    @Test
    public void showsBannersAndRows() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        BannerViewPager banners = main.findViewById(R.id.viewPagerBanners);
        waitFor(() -> banners.getViewPager().getAdapter() != null);
        assertEquals(2, banners.getViewPager().getAdapter().getCount());
        ViewGroup channels = main.findViewById(R.id.layoutMyChannelsRow1);
        // Three channels in the first row.
        assertEquals(3, channels.getChildCount());
        // Each picture the backend serves has its own colour, so the colour shows which picture
        // reached which item.
        assertEquals(Color.parseColor("#283593"), colour(channels.getChildAt(0)));
        assertEquals(Color.parseColor("#1565c0"), colour(channels.getChildAt(1)));
        ViewGroup movies = main.findViewById(R.id.layoutMoviesRow1);
        assertEquals(Color.parseColor("#9e9d24"), colour(movies.getChildAt(0)));
        assertEquals("The Long Road", ((TextView) movies.getChildAt(0).findViewById(R.id.textViewMovieName)).getText());
        ViewGroup radios = main.findViewById(R.id.layoutRadioRow1);
        // Radio items carry their model as the view's tag.
        assertEquals("Radio One", ((RadioChannel) radios.getChildAt(0).getTag()).name);
        ViewGroup docs = main.findViewById(R.id.layoutDocumentariesRow1);
        assertEquals("Deep Sea", ((TextView) docs.getChildAt(0).findViewById(R.id.textViewTitle)).getText());
        ViewGroup songs = main.findViewById(R.id.layoutSongsRow1);
        assertEquals("Morning Song", ((TextView) songs.getChildAt(0).findViewById(R.id.textViewTitle)).getText());
    }
}
