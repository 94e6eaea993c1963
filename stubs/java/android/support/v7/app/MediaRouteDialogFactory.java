// Stands in for mediarouter-v7's MediaRouteDialogFactory (a plain factory).
package android.support.v7.app;

public class MediaRouteDialogFactory {
    public MediaRouteDialogFactory() {
    }

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }
}
