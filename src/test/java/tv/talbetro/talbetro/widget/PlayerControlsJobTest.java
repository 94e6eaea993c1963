package tv.talbetro.talbetro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;

public class PlayerControlsJobTest extends JobTest {

    /**
     * A plain live stream from Home prepares and plays; the play button pauses it (a live stream
     * stops) with the controls shown, and plays it again.
     */
    @Test
    public void plainLiveStreamPlaysAndPauses() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        VideoView video = channel.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
        assertTrue(video.getMediaPlayer() instanceof tv.talbetro.talbetro.player.VideoPlayer);
        assertEquals(View.GONE, channel.findViewById(R.id.viewVideoOverlay).getVisibility());

        click(channel, R.id.toggleButtonPlay);
        assertFalse(video.isPlaying());
        assertFalse(((MediaPlayButton) channel.findViewById(R.id.buttonPlayPauseLarge)).isPlaying());
        assertEquals(View.VISIBLE, channel.findViewById(R.id.layoutPlayerControls).getVisibility());

        click(channel, R.id.toggleButtonPlay);
        waitFor(video::isPlaying);
    }

    /** A protected (DASH) live stream needs the SDK, which has no licence: its message shows. */
    @Test
    public void protectedStreamShowsLicenceMessage() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 1);
        String message = channel.getString(R.string.error_hss_player_initialize_failed);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        assertFalse(((VideoView) channel.findViewById(R.id.videoView)).isPlaying());
    }

    /** With no cast device found, tapping the cast button leaves the stream playing here. */
    @Test
    public void castButtonWithNoDeviceKeepsPlaybackLocal() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        VideoView video = channel.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
        click(channel, R.id.buttonScreenCastingText);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        assertTrue(channel.findViewById(R.id.layoutPlayerControlsCasting).getVisibility() != View.VISIBLE);
    }
}
