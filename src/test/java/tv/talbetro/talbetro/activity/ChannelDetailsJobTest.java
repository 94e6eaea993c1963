package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import backend.LocalBackend;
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
        // Both must hold: the catch-up list is there and the first live stream plays.
        waitFor(() -> vods.getAdapter() != null && video.isPlaying());
        // Locale.US keeps the digits and order fixed whatever the default locale is.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar date = Calendar.getInstance();
        DownloadListAdapter list = (DownloadListAdapter) vods.getAdapter();
        assertEquals("Night News", list.getItem(0).title);
        // The first item is "Night News" and the last is dated today.
        assertEquals(day.format(date.getTime()), list.getItem(list.getItemCount() - 1).date);

        pickYesterday(channel);
        // Moved back one day, to the date that pickYesterday chose.
        date.add(Calendar.DATE, -1);
        // Comparing with list keeps the wait from ending on today's adapter; the day before has 3
        // items.
        waitFor(() -> vods.getAdapter() != list && vods.getAdapter().getItemCount() == 3);
        assertEquals(day.format(date.getTime()), ((DownloadListAdapter) vods.getAdapter()).getItem(2).date);
        assertEquals("Evening Film", ((DownloadListAdapter) vods.getAdapter()).getItem(2).title);

        assertEquals("(HD)", text(channel, R.id.textViewCurrentStream));
        // The HD player is kept, so the wait below needs a new player made for the other stream.
        Object hd = video.getMediaPlayer();
        click(channel, R.id.buttonSelectStream);
        ((RadioButton) dialog(channel, "Select Stream").getDialog().findViewById(1)).setChecked(true);
        assertEquals("(SD)", text(channel, R.id.textViewCurrentStream));
        waitFor(() -> video.isPlaying() && video.getMediaPlayer() != hd);
    }

    /** Taps the channel's favourite button and waits for it to read this label. */
    private static void toggleFavourite(ChannelDetailsActivity channel, int label) throws Exception {
        click(channel, R.id.buttonAddToFavorites);
        waitFor(() -> text(channel, R.id.buttonAddToFavorites).equals(channel.getString(label)));
    }

    /**
     * A tap on the channel screen's favourite button makes that channel a favourite at the backend,
     * one channel after another, as a new login's channels show; a second tap removes it, and
     * when that tap finds the server down, the channel stays a favourite and the next tap asks again.
     */
    @Test
    public void favouriteIsKeptPerChannel() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        ChannelDetailsActivity first = openChannel(main, 0);
        assertEquals(first.getString(R.string.label_add_to_favorites), text(first, R.id.buttonAddToFavorites));
        toggleFavourite(first, R.string.label_remove_from_favorites);
        leave(first);
        toggleFavourite(openChannel(main, 1), R.string.label_remove_from_favorites);
        click(main, R.id.buttonNavigationLogout);
        next(main, LoginActivity.class);

        // A new login reads the favourites from the backend, so channel 1 shows the remove label.
        main = login(USER, PASSWORD);
        ChannelDetailsActivity second = openChannel(main, 1);
        assertEquals(second.getString(R.string.label_remove_from_favorites), text(second, R.id.buttonAddToFavorites));
        leave(second);
        ChannelDetailsActivity again = openChannel(main, 0);
        // The backend goes down only after the channel has loaded, so only the favourite request
        // fails.
        LocalBackend.down(true);
        click(again, R.id.buttonAddToFavorites);
        assertEquals(again.getString(R.string.error_unknown_error), snackbar(again));
        // The progress bar is hidden again after a failure too.
        assertEquals(View.GONE, again.findViewById(R.id.progressBarAddToFavorite).getVisibility());
        assertEquals(again.getString(R.string.label_remove_from_favorites), text(again, R.id.buttonAddToFavorites));
        LocalBackend.down(false);
        toggleFavourite(again, R.string.label_add_to_favorites);
        assertEquals(View.GONE, again.findViewById(R.id.progressBarAddToFavorite).getVisibility());
    }

    /** Offline, the channel screen offers a retry; back online, the retry loads and plays the channel. */
    @Test
    public void offlineChannelLoadsOnRetry() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        // Offline before the channel opens, so its first load fails.
        online(false);
        ChannelDetailsActivity channel = openChannel(main, 0);
        assertEquals(channel.getString(R.string.error_no_internet), snackbar(channel));
        online(true);
        // The snackbar's action is the retry.
        channel.findViewById(R.id.snackbar_action).performClick();
        waitFor(((VideoView) channel.findViewById(R.id.videoView))::isPlaying);
    }
}
