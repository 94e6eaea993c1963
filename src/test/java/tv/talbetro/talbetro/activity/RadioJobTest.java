/*
 * Drives the radio screen under Robolectric: each test logs in, opens RadiosActivity from home and
 * then runs RadioPlayerService through startService, checking that the screen asked for the first
 * station. The helpers icon and bars turn the screen into values the tests can poll: the play
 * button's drawable id and whether the visualiser has drawn anything. After each change to the
 * service's state, the tests wait on those readings. Each test destroys the service at its end.
 */
package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.service.RadioPlayerService;

public class RadioJobTest extends JobTest {

    /**
     * Returns 0 while the progress bar is visible, so a screen that is still loading never matches
     * a play or pause id. Otherwise it returns the resource id the button's drawable was created
     * from, read through its Robolectric shadow; tests compare this with
     * android.R.drawable.ic_media_pause or ic_media_play.
     */
    private static int icon(RadiosActivity radios) {
        View progress = radios.findViewById(R.id.progressBarPlay);
        ImageButton button = (ImageButton) radios.findViewById(R.id.buttonPlayPause);
        return progress.getVisibility() == View.VISIBLE ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Runs the radio service as the system does for the start the screen asked for, which plays the first station. */
    private ServiceController<RadioPlayerService> startService() throws Exception {
        ServiceController<RadioPlayerService> service = run(RadioPlayerService.class);
        // The extra on the screen's intent must end with the first station's stream path, even
        // when the grid has been filtered beforehand.
        assertTrue(service.getIntent().getStringExtra("extraUrl").endsWith("/media/radio41.mp3"));
        return service;
    }

    /** Whether the radio player's visualiser draws a bar: a pixel other than its background's. */
    private static boolean bars(RadiosActivity radios) {
        Bitmap bitmap = picture(radios.findViewById(R.id.visualizerView));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Each pixel is compared with the top-right one, which is taken as the background
                // colour. The scan returns at the first difference, and a bitmap with no pixels
                // gives false.
                if (bitmap.getPixel(x, y) != bitmap.getPixel(bitmap.getWidth() - 1, 0))
                    return true;
            }
        }
        return false;
    }

    /**
     * The grid filters by language; the first station plays through the service, which switches to
     * a tapped station, pauses on a transient focus loss and stops from the Stop button, with the
     * screen and its visualiser's bars following each state.
     */
    @Test
    public void playPauseAndStopThroughService() throws Exception {
        RadiosActivity radios = openFromHome(login(USER, PASSWORD), R.id.buttonBarRadios, RadiosActivity.class);
        RecyclerView grid = (RecyclerView) radios.findViewById(R.id.recyclerViewRadios);
        // The adapter is set only after the stations load, so reading rows before then would see
        // none.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("[Radio One, Talk FM]", texts(grid, R.id.textViewTitle).toString());
        ((Spinner) radios.findViewById(R.id.spinnerLanguage)).setSelection(2);
        // The filtered list arrives later, so this polls instead of asserting at once; spinner
        // position 2 leaves only Talk FM.
        waitFor(() -> texts(grid, R.id.textViewTitle).toString().equals("[Talk FM]"));

        // Playback starts on the first station despite the filter; the row click below is what
        // switches to Talk FM.
        ServiceController<RadioPlayerService> service = startService();
        waitFor(() -> icon(radios) == android.R.drawable.ic_media_pause);
        // Advances the main looper 200 ms so the visualiser has drawn before its pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(bars(radios));

        row(grid, 0).performClick();
        TextView title = (TextView) radios.findViewById(R.id.layoutMusicPlayer).findViewById(R.id.textViewTitle);
        // The wait needs both the title and the pause icon, because icon reads 0 while the new
        // stream loads.
        waitFor(() -> title.getText().toString().equals("Talk FM") && icon(radios) == android.R.drawable.ic_media_pause);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the service's last focus request, so calling it acts as the
        // system taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> icon(radios) == android.R.drawable.ic_media_play);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> icon(radios) == android.R.drawable.ic_media_pause);

        // The service must stop itself, which its shadow records; only then are the play icon and
        // the empty visualiser checked.
        click(radios, R.id.buttonPlayPause);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(android.R.drawable.ic_media_play, icon(radios));
        assertFalse(bars(radios));
        service.destroy();
        // The static flag must be cleared once the service is destroyed.
        assertFalse(RadioPlayerService.isRunning);
    }

    /** A recently played station that the server no longer lists gives way to the first station. */
    @Test
    public void unlistedRecentStationFallsBackToFirst() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        SQLiteDatabase database = new DatabaseHelper(app).getWritableDatabase();
        // Stores station 49 as the latest radio entry before the screen opens. The server does not
        // list it, so the player's title must fall back to Radio One.
        new RecentlyWatchedDao(database).addTypeFive(new RadioChannel(49, "Old FM", "", "", "English", ""));
        database.close();
        RadiosActivity radios = openFromHome(main, R.id.buttonBarRadios, RadiosActivity.class);
        ServiceController<RadioPlayerService> service = startService();
        TextView title = (TextView) radios.findViewById(R.id.layoutMusicPlayer).findViewById(R.id.textViewTitle);
        waitFor(() -> title.getText().toString().equals("Radio One"));
        service.destroy();
    }

    /** Leaving the radio screen keeps the station playing. */
    @Test
    public void leavingKeepsPlaying() throws Exception {
        RadiosActivity radios = openFromHome(login(USER, PASSWORD), R.id.buttonBarRadios, RadiosActivity.class);
        ServiceController<RadioPlayerService> service = startService();
        waitFor(() -> icon(radios) == android.R.drawable.ic_media_pause);
        leave(radios);
        // The condition holds at once, so this wait only gives waitFor's own processing one turn
        // before the service is checked.
        waitFor(() -> true);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(RadioPlayerService.isRunning);
        service.destroy();
    }
}
