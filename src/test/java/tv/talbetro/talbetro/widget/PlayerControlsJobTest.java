package tv.talbetro.talbetro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Test;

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
        waitForAlert(channel.getString(R.string.error_hss_player_initialize_failed));
        assertFalse(((VideoView) channel.findViewById(R.id.videoView)).isPlaying());
    }

    /** With no cast device found, tapping the cast button leaves the stream playing here. */
    @Test
    public void castButtonWithNoDeviceKeepsPlaybackLocal() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        VideoView video = channel.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
        click(channel, R.id.buttonScreenCastingText);
        DialogFragment chooser = dialog(channel, "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        chooser.getDialog().cancel();
        waitFor(() -> !chooser.isAdded());
        assertTrue(video.isPlaying());
        assertTrue(channel.findViewById(R.id.layoutPlayerControlsCasting).getVisibility() != View.VISIBLE);
    }
}
