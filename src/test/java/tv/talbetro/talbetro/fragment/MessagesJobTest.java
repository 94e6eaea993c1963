/*
 * Drives the message centre end to end against the local backend. Each test logs in and runs
 * RetrieveMessagesService to store the pulled messages, which `open` expects to be two. Some tests
 * add a push through CloudMessagingService. They then check the drawer badge, the fragment's
 * adapter and rows, and the per-message state that SyncMessageStatusService reports to
 * LocalBackend. `open` must run after messages are stored, because it waits for the badge count
 * before clicking.
 */
package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MainActivity;
import tv.talbetro.talbetro.activity.MessageActivity;
import tv.talbetro.talbetro.service.CloudMessagingService;
import tv.talbetro.talbetro.service.RetrieveMessagesService;
import tv.talbetro.talbetro.service.SyncMessageStatusService;

public class MessagesJobTest extends JobTest {

    /** Waits for the drawer's unread badge to count this many and opens the message centre. */
    private MessagesFragment open(MainActivity main, int count) throws Exception {
        // The badge text must match exactly, so a count of 3 waits for "Message Centre (3)".
        waitFor(() -> ("Message Centre (" + count + ")").equals(label(main)));
        click(main, R.id.buttonNavigationMessages);
        MessagesFragment fragment = content(main, MessagesFragment.class);
        // The list may fill after the fragment appears, so callers get it only once it holds
        // `count` rows.
        waitFor(() -> fragment.messageAdapter.getItemCount() == count);
        return fragment;
    }

    private static String label(MainActivity main) {
        return text(main, R.id.buttonNavigationMessages);
    }

    /**
     * Confirms whichever dialog opened most recently, the delete confirmation in these tests.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pushed message and the pulled ones are stored unread, counted on the drawer badge and listed. */
    @Test
    public void pushedAndPulledMessagesShowUnread() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        run(RetrieveMessagesService.class);
        // The pushed id 3 differs from the two pulled messages, so the badge and list should reach
        // three.
        Intent push = new Intent().putExtra("type", "1").putExtra("id", "3").putExtra("messageTitle", "Offer")
                .putExtra("message", "Half price").putExtra("time", "2026-01-03 08:00:00");
        // Starts the service as the system would deliver a command, with flags 0 and start id 1.
        Robolectric.buildService(CloudMessagingService.class, push).create().startCommand(0, 1);
        // The pushed message is expected in the first row.
        assertEquals("Offer", ((TextView) row(open(main, 3).recyclerView, 0).findViewById(R.id.textViewTitle)).getText().toString());
    }

    /** A message pushed while a search hides older ones joins the filtered list after the match shown. */
    @Test
    public void pushedMessageJoinsSearchedList() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        run(RetrieveMessagesService.class);
        MessagesFragment fragment = open(main, 2);
        // The query "new" leaves one of the two pulled messages.
        fragment.onQueryTextChange("new");
        assertEquals(1, fragment.messageAdapter.getItemCount());
        Intent push = new Intent().putExtra("type", "1").putExtra("id", "3").putExtra("messageTitle", "New schedule")
                .putExtra("message", "From Monday").putExtra("time", "2025-12-31 08:00:00");
        Robolectric.buildService(CloudMessagingService.class, push).create().startCommand(0, 1);
        // Advancing the main looper by 500 ms lets the posted list update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, fragment.messageAdapter.getItemCount());
        // The pushed match is placed after the one already shown, at index 1.
        assertEquals("New schedule", ((TextView) row(fragment.recyclerView, 1).findViewById(R.id.textViewTitle)).getText().toString());
    }

    /** Opening a message shows it and reports it read to the backend. */
    @Test
    public void openingMarksReadOnBackend() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        run(RetrieveMessagesService.class);
        MessagesFragment fragment = open(main, 2);
        // The first row is "New channel", which the backend knows as message 2.
        row(fragment.recyclerView, 0).performClick();
        MessageActivity message = next(main, MessageActivity.class);
        assertEquals("New channel", text(message, R.id.textViewTitle));
        run(SyncMessageStatusService.class);
        // Only message 2 should change, to state 4, while message 1 stays at state 1.
        waitFor(() -> LocalBackend.messageState(USER, 2) == 4);
        assertEquals(1, LocalBackend.messageState(USER, 1));
    }

    /** A message opened offline is reported read once the network returns, after its sync service has ended. */
    @Test
    public void readStateWaitsForNetwork() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        run(RetrieveMessagesService.class);
        MessagesFragment fragment = open(main, 2);
        online(false);
        row(fragment.recyclerView, 0).performClick();
        next(main, MessageActivity.class);
        // Offline, the sync run ends itself without reaching the backend.
        ServiceController<SyncMessageStatusService> sync = run(SyncMessageStatusService.class);
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        // Destroying this run means only the reconnect broadcast can deliver the read state.
        sync.destroy();
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> LocalBackend.messageState(USER, 2) == 4);
    }

    /** Deleting one message and then all of them empties the list and deletes them on the backend. */
    @Test
    public void deleteOneThenAll() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        run(RetrieveMessagesService.class);
        MessagesFragment fragment = open(main, 2);
        // A long press asks for confirmation before deleting that message.
        row(fragment.recyclerView, 0).performLongClick();
        yes();
        run(SyncMessageStatusService.class);
        // The backend reports state 0 once the deletion is synced.
        waitFor(() -> LocalBackend.messageState(USER, 2) == 0);
        assertEquals(1, fragment.messageAdapter.getItemCount());
        // The toolbar action deletes every remaining message after confirmation.
        shadowOf(main).clickMenuItem(R.id.actionDeleteAllMessages);
        yes();
        run(SyncMessageStatusService.class);
        waitFor(() -> LocalBackend.messageState(USER, 1) == 0);
        assertEquals(0, fragment.messageAdapter.getItemCount());
        // An empty list shows the no-messages view.
        assertEquals(View.VISIBLE, fragment.noMessagesView.getVisibility());
    }
}
