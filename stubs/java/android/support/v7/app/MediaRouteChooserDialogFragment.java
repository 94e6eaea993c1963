// Stands in for mediarouter-v7's MediaRouteChooserDialogFragment: lists the cast devices found, of which there are none here.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle("Cast to").setMessage("No devices found").create();
    }
}
