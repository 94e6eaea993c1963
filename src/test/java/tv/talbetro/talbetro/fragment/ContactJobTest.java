package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MainActivity;

public class ContactJobTest extends JobTest {

    /** Contact lists the backend's support numbers; a tap opens the dialler, or says there is none. */
    @Test
    public void numbersListedAndDialled() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.buttonNavigationContact);
        RecyclerView list = content(main, ContactFragment.class).getView().findViewById(R.id.recyclerView);
        // Both support numbers load asynchronously before the list is checked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("France", ((TextView) row(list, 1).findViewById(R.id.textViewCountry)).getText().toString());
        row(list, 1).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the number as listed, spaces included.
        assertEquals("tel:+33 1 70 00 00 00", dial.getData().toString());

        // With activity checking on, starting an intent that nothing resolves fails, which leads
        // to the no-dialler message.
        shadowOf(app).checkActivities(true);
        row(list, 0).performClick();
        assertEquals(main.getString(R.string.error_no_dialer_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
