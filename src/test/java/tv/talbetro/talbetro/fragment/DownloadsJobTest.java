package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.activity.MainActivity;

public class DownloadsJobTest extends JobTest {

    /** A confirmed download of yesterday's catch-up item ends at the SDK's download manager, refused without a licence. */
    @Test
    public void downloadEndsAtLicenceRefusal() throws Exception {
        ChannelDetailsActivity channel = openChannel(login(USER, PASSWORD), 0);
        RecyclerView vods = channel.findViewById(R.id.recyclerViewVOD);
        pickYesterday(channel);
        // Yesterday's list holds three items, and row 1 is one that offers a download.
        waitFor(() -> vods.getAdapter() != null && vods.getAdapter().getItemCount() == 3);
        View download = row(vods, 1).findViewById(R.id.buttonDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(channel.getString(R.string.confirmation_download_vod), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that reaches the SDK's download manager.
        assertSdkRefuses(() -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** My downloads, opened from the drawer, ends at the same refusal. */
    @Test
    public void myDownloadsEndsAtLicenceRefusal() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.buttonNavigationMyDownloads);
        // Opening My downloads posts its SDK call; idling runs it.
        assertSdkRefuses(() -> shadowOf(Looper.getMainLooper()).idle());
    }
}
