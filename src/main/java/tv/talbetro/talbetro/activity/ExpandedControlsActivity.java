package tv.talbetro.talbetro.activity;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The full-screen controller of the media playing on the cast device, named in the cast options.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
