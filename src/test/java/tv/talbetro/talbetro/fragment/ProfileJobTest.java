package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.EditProfileActivity;
import tv.talbetro.talbetro.activity.MainActivity;

public class ProfileJobTest extends JobTest {

    /** The drawer opens Profile; its edit screen saves an address that Profile then shows. */
    @Test
    public void editedAddressIsSavedAndShown() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.buttonNavigationProfile);
        // The email view exists only once Profile is shown, and its text arrives after loading.
        waitFor(() -> main.findViewById(R.id.textViewEmail) != null && "demo@example.com".equals(text(main, R.id.textViewEmail)));
        click(main, R.id.buttonEditProfile);
        EditProfileActivity edit = next(main, EditProfileActivity.class);
        assertEquals("Demo", text(edit, R.id.editTextFirstName));
        int[] fields = {R.id.editTextHouseNumber, R.id.editTextStreet, R.id.editTextCity, R.id.editTextState, R.id.editTextPostCode};
        String[] values = {"12", "High St", "Leeds", "West Yorks", "LS1 1AA"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) edit.findViewById(fields[i])).setText(values[i]);
        }
        click(edit, R.id.buttonSave);
        waitFor(() -> edit.getString(R.string.success_update_profile).equals(ShadowToast.getTextOfLatestToast()));
        // The edit screen's result is handed back to MainActivity here, so Profile reloads.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        // The house number and street go on the first line; city, state and postcode go on the
        // second.
        waitFor(() -> text(main, R.id.textViewAddress).equals("12 High St\nLeeds West Yorks LS1 1AA"));
    }
}
