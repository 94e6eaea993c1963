package tv.talbetro.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MainActivity;
import tv.talbetro.talbetro.dialog.StorageLocationDialogFragment;

public class SettingsJobTest extends JobTest {

    @Before
    public void mountStorage() {
        // Storage is reported as mounted for every test, since the storage dialog lists only what
        // it finds there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens Settings from the drawer, once the backend's video quality is shown. */
    private static void open(MainActivity main, String quality) throws Exception {
        click(main, R.id.buttonNavigationSettings);
        waitFor(() -> quality.equals(text(main, R.id.textViewVideoQuality)));
    }

    private SharedPreferences preferences() {
        // The name must match the app's download preference file; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("tv.talbetro.talbetro.DownloadPreferences", 0);
    }

    /** The chosen video quality is saved on the backend and read back when Settings opens again. */
    @Test
    public void videoQualitySavedAndReadBack() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        open(main, "Medium");
        click(main, R.id.buttonVideoQuality);
        dialog(main, "Select Video Quality").getDialog().findViewById(R.id.radioButtonHigh).performClick();
        // The toast appears once the backend has saved the choice.
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving and reopening Settings makes it read the quality from the backend again.
        click(main, R.id.buttonNavigationHome);
        content(main, HomeFragment.class);
        open(main, "High");
    }

    /** Turning Wi-Fi-only off stores the choice, then ends at the SDK, which its missing licence keeps down. */
    @Test
    public void wifiOnlyEndsAtLicenceRefusal() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        open(main, "Medium");
        Switch wifiOnly = main.findViewById(R.id.switchWifiOnly);
        // Wi-Fi-only is on by default.
        assertTrue(wifiOnly.isChecked());
        assertSdkRefuses(wifiOnly::performClick);
        // The choice is stored before the SDK call, so it survives the refusal.
        assertFalse(preferences().getBoolean("downloadWifiOnly", true));
    }

    /** Picking the listed storage ends at the SDK's parameters, which its refused start leaves unset. */
    @Test
    public void storageLocationEndsAtLicenceRefusal() throws Exception {
        // Without this permission the storage dialog would have nothing to offer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = login(USER, PASSWORD);
        open(main, "Medium");
        click(main, R.id.buttonStorage);
        StorageLocationDialogFragment dialog = (StorageLocationDialogFragment) dialog(main, "Select Storage Location");
        RadioGroup locations = dialog.getDialog().findViewById(R.id.radioGroupStorageLocations);
        assertEquals(1, locations.getChildCount());
        // The SDK's parameters are unset after its refused start, so the change throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> dialog.onCheckedChanged(locations, locations.getCheckedRadioButtonId()));
        // Nothing is stored when the change fails.
        assertNull(preferences().getString("downloadLocation", null));
    }
}
