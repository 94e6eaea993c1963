/*
 * Lets the user pick one storage location from a list passed in at creation, and returns it to the
 * target fragment. newInstance packs the current location and the list as parcelables.
 * onCreateDialog unpacks them, and populateLocations adds one radio button per location, tags each
 * with its location object and pre-checks the one whose path equals the current one. The
 * checked-change listener is attached only afterwards, so each change it sees is a user pick,
 * which it sends back as an OK result before dismissing. onResume and onConfigurationChanged size
 * the window by device type and orientation.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.StorageUtils.ParcelableState;

public class StorageLocationDialogFragment extends DialogFragment
        implements RadioGroup.OnCheckedChangeListener {

    /**
     * Both are set from the arguments in onCreateDialog and must be non-null there, because
     * populateLocations dereferences each.
     */
    private ArrayList<ParcelableState> locations;
    private ParcelableState currentLocation;

    /**
     * Holds the generated buttons; each button's tag, not its id, identifies its location.
     */
    private RadioGroup locationsGroup;

    public static StorageLocationDialogFragment newInstance(Fragment target, int requestCode,
                                                            ParcelableState currentLocation, ArrayList<ParcelableState> locations) {
        Bundle args = new Bundle();
        args.putParcelable("argCurrentLocation", currentLocation);
        args.putParcelableArrayList("argStoragesLocations", locations);
        StorageLocationDialogFragment f = new StorageLocationDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, requestCode);
        return f;
    }

    /**
     * onCreateDialog must have set locationsGroup, locations and currentLocation before this runs.
     */
    private void populateLocations() {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        for (ParcelableState location : locations) {
            RadioButton btnStream = (RadioButton) inflater.inflate(R.layout.item_stream_radio_button, locationsGroup, false);
            // A freshly generated id keeps each button distinct, because the RadioGroup tracks its
            // checked child by id.
            int id = NetworkUtils.generateViewId();
            btnStream.setId(id);
            btnStream.setTag(location);
            btnStream.setText(location.getDescription(activity));

            // Locations match on path equality alone; if no path matches, the group starts with
            // nothing checked.
            if (currentLocation.path.equals(location.path)) {
                btnStream.setChecked(true);
            }

            locationsGroup.addView(btnStream);
        }

        // Registered after all buttons are added, so pre-checking the current location does not
        // report a result and dismiss at once.
        locationsGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The tag set in populateLocations maps the checked id back to its location object.
        View btnStream = locationsGroup.findViewById(checkedId);
        ParcelableState state = (ParcelableState) btnStream.getTag();

        Intent data = new Intent();
        data.putExtra("resultStorageLocation", state);
        // There is no activity fallback, so newInstance must have been given a non-null target.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // A phone in portrait gets the screen width minus a margin; otherwise the window gets a
        // fixed maximum width. Height wraps content.
        if (getResources().getBoolean(R.bool.is_phone)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.setLayout(NetworkUtils.getScreenSize(getActivity()).x -
                        getResources().getDimensionPixelSize(R.dimen.dialog_margin), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            } else {
                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        } else {
            window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats onResume's sizing so the window follows an orientation change while it is shown.
        Window window = getDialog().getWindow();
        if (getResources().getBoolean(R.bool.is_phone)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.setLayout(NetworkUtils.getScreenSize(getActivity()).x -
                        getResources().getDimensionPixelSize(R.dimen.dialog_margin), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            } else {
                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        } else {
            window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_storage_location);

        Bundle args = getArguments();
        currentLocation = args.getParcelable("argCurrentLocation");
        locations = args.getParcelableArrayList("argStoragesLocations");

        locationsGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupStorageLocations);

        populateLocations();
        return dialog;
    }
}
