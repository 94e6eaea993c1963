package tv.talbetro.talbetro.widget;

import android.support.v7.app.MediaRouteDialogFactory;

/**
 * The dialog factory of the app's cast buttons; it makes the standard route chooser and
 * controller dialogs.
 */
public class CastDialogFactory extends MediaRouteDialogFactory {
}
