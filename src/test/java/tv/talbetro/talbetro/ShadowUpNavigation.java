package tv.talbetro.talbetro;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.navigateUpTo, which Robolectric leaves out, as the framework does it for a screen
 * below in the task: that screen comes back and this one finishes.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent intent) {
        // The screen below is started before this one finishes, as the framework brings it back;
        // true means the navigation happened.
        realActivity.startActivity(intent);
        realActivity.finish();
        return true;
    }
}
