package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.DownloadListAdapter;
import tv.talbetro.talbetro.widget.VideoView;

public class ChannelDetailsJobTest extends JobTest {

    /**
     * A channel opened from Home plays its first live stream and lists today's catch-up items;
     * the day before, picked in the date dialog, lists all of that day's items; the stream picker
     * switches to its other stream, which plays.
     */
    @Test
    public void liveStreamAndCatchUpByDate() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        RecyclerView vods = channel.findViewById(R.id.recyclerViewVOD);
        VideoView video = channel.findViewById(R.id.videoView);
        waitFor(() -> vods.getAdapter() != null && video.isPlaying());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DownloadListAdapter list = (DownloadListAdapter) vods.getAdapter();
        assertEquals("Night News", list.getItem(0).title);
        assertEquals(day.format(new Date()), list.getItem(list.getItemCount() - 1).date);

        click(channel, R.id.buttonDate);
        DialogFragment[] picker = new DialogFragment[1];
        waitFor(() -> (picker[0] = (DialogFragment) channel.getSupportFragmentManager().findFragmentByTag("Date picker")) != null);
        picker[0].getDialog().findViewById(R.id.radioButton5).performClick();
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        waitFor(() -> vods.getAdapter() != list && vods.getAdapter().getItemCount() == 3);
        assertEquals(yesterday, ((DownloadListAdapter) vods.getAdapter()).getItem(2).date);
        assertEquals("Evening Film", ((DownloadListAdapter) vods.getAdapter()).getItem(2).title);

        TextView stream = channel.findViewById(R.id.textViewCurrentStream);
        assertEquals("(HD)", stream.getText().toString());
        Object hd = video.getMediaPlayer();
        click(channel, R.id.buttonSelectStream);
        DialogFragment[] streams = new DialogFragment[1];
        waitFor(() -> (streams[0] = (DialogFragment) channel.getSupportFragmentManager().findFragmentByTag("Select Stream")) != null);
        ((RadioButton) streams[0].getDialog().findViewById(1)).setChecked(true);
        assertEquals("(SD)", stream.getText().toString());
        waitFor(() -> video.isPlaying() && video.getMediaPlayer() != hd);
    }

    /** Offline, the channel screen offers a retry; back online, the retry loads and plays the channel. */
    @Test
    public void offlineChannelLoadsOnRetry() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ChannelDetailsActivity channel = openChannel(main, 0);
        waitFor(() -> channel.findViewById(R.id.snackbar_text) != null);
        assertEquals(channel.getString(R.string.error_no_internet),
                ((TextView) channel.findViewById(R.id.snackbar_text)).getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);
        channel.findViewById(R.id.snackbar_action).performClick();
        VideoView video = channel.findViewById(R.id.videoView);
        waitFor(video::isPlaying);
    }
}
