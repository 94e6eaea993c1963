package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.widget.VideoView;

/**
 * Each test here starts from a login through JobTest and drives VODActivity as a user would.
 */
public class VODJobTest extends JobTest {

    /** A plain item plays in VODActivity with its length shown, and a seek moves it and its time. */
    @Test
    public void catchUpItemPlaysAndSeeks() throws Exception {
        VODActivity vod = openCatchUp(login(USER, PASSWORD), false, 0);
        VideoView video = vod.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
        assertEquals("Night News", text(vod, R.id.textViewVideoName));
        // The end time appears only once the video reports its length, so it is waited for rather
        // than read at once.
        waitFor(() -> "1:00:00".equals(text(vod, R.id.textViewEndTime)));

        SeekBar bar = vod.findViewById(R.id.seekBar);
        // The listener is called in the order a touch drag produces: start, change marked as from
        // the user, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        drag.onProgressChanged(bar, bar.getMax() / 2, true);
        drag.onStopTrackingTouch(bar);
        // Half of a one-hour item is 30:00, which is 1,800,000 ms.
        assertEquals("30:00", text(vod, R.id.textViewCurrentTime));
        // At least, not equal, since playback may already have moved on past the seek point.
        assertTrue(video.getCurrentPosition() >= 1800000);
        waitFor(video::isPlaying);
    }

    /**
     * A protected (DASH) item needs the SDK, which has no licence: its message shows, nothing plays.
     * Though it may be downloaded, its row here offers no download, which the channel's list starts
     * and still offers: the item that list handed on keeps its download button.
     */
    @Test
    public void protectedItemShowsLicenceMessage() throws Exception {
        VODActivity vod = openCatchUp(login(USER, PASSWORD), true, 1);
        waitForAlert(vod.getString(R.string.error_hss_player_initialize_failed));
        assertFalse(((VideoView) vod.findViewById(R.id.videoView)).isPlaying());
        // The item handed on in the intent stays downloadable even though its row below hides the
        // button.
        assertTrue(((VodItem) vod.getIntent().getParcelableExtra("extraVOD")).downloadable);
        assertEquals(View.GONE, row(vod.findViewById(R.id.recyclerViewVOD), 0).findViewById(R.id.buttonDownload)
                .getVisibility());
    }

    /**
     * Offline, a favourite is refused with the no-internet message; online it is stored on the
     * backend, and after confirming it is cleared there.
     */
    @Test
    public void favouriteIsSetAndCleared() throws Exception {
        VODActivity vod = openCatchUp(login(USER, PASSWORD), false, 0);
        Button favourite = vod.findViewById(R.id.buttonAddToFavorites);
        assertEquals(vod.getString(R.string.label_add_to_favorites), favourite.getText().toString());
        online(false);
        favourite.performClick();
        assertEquals(vod.getString(R.string.error_no_internet), snackbar(vod));
        online(true);

        favourite.performClick();
        waitFor(() -> favourite.getText().toString().equals(vod.getString(R.string.label_remove_from_favorites)));
        assertTrue(LocalBackend.favourite(USER, 103));

        favourite.performClick();
        // Removal asks for confirmation first; the label does not change until the positive button
        // is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(vod.getString(R.string.confirmation_remove_favorite), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> favourite.getText().toString().equals(vod.getString(R.string.label_add_to_favorites)));
        assertFalse(LocalBackend.favourite(USER, 103));
    }
}
