package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.widget.VideoView;

public class VODJobTest extends JobTest {

    /** Opens today's first catch-up item of Channel One, as a tap on its row does. */
    private VODActivity openCatchUp() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        RecyclerView vods = channel.findViewById(R.id.recyclerViewVOD);
        waitFor(() -> vods.getAdapter() != null);
        vods.measure(0, 0);
        vods.layout(0, 0, 480, 800);
        vods.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(channel, VODActivity.class);
    }

    /** The item plays in VODActivity with its length shown, and a seek moves it and its time. */
    @Test
    public void catchUpItemPlaysAndSeeks() throws Exception {
        VODActivity vod = openCatchUp();
        VideoView video = vod.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
        assertEquals("Night News", ((TextView) vod.findViewById(R.id.textViewVideoName)).getText().toString());
        TextView end = vod.findViewById(R.id.textViewEndTime);
        waitFor(() -> "1:00:00".equals(end.getText().toString()));

        SeekBar bar = vod.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        drag.onProgressChanged(bar, bar.getMax() / 2, true);
        drag.onStopTrackingTouch(bar);
        assertEquals("30:00", ((TextView) vod.findViewById(R.id.textViewCurrentTime)).getText().toString());
        assertTrue(video.getCurrentPosition() >= 1800000);
        waitFor(video::isPlaying);
    }

    /** A favourite set on the item is stored on the backend; after confirming, it is cleared. */
    @Test
    public void favouriteIsSetAndCleared() throws Exception {
        VODActivity vod = openCatchUp();
        Button favourite = vod.findViewById(R.id.buttonAddToFavorites);
        assertEquals(vod.getString(R.string.label_add_to_favorites), favourite.getText().toString());
        favourite.performClick();
        waitFor(() -> favourite.getText().toString().equals(vod.getString(R.string.label_remove_from_favorites)));
        assertTrue(LocalBackend.favourite(USER, 103));

        favourite.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(vod.getString(R.string.confirmation_remove_favorite), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !LocalBackend.favourite(USER, 103));
        waitFor(() -> favourite.getText().toString().equals(vod.getString(R.string.label_add_to_favorites)));
    }
}
