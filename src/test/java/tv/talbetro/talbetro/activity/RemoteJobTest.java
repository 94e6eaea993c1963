package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class RemoteJobTest extends JobTest {

    /** Without the remote app, the drawer's Remote entry opens its page in the store. */
    @Test
    public void remoteOpensStorePageWhenAbsent() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.buttonNavigationRemote);
        // Activity checks are off in this test, so the market intent is recorded even though
        // nothing handles it.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertEquals("details", store.getData().getHost());
    }

    /** With no store app to take the market link, it opens the store's web page in a browser. */
    @Test
    public void remoteFallsBackToWebStore() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checks on, the market intent finds no handler and fails. Only the browser added
        // above takes the https fallback.
        shadowOf(app).checkActivities(true);
        click(main, R.id.buttonNavigationRemote);
        assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());
    }
}
