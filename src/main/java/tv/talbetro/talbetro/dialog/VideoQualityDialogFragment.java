/*
 * Shows a dialog of radio buttons for video quality and returns the tapped choice to a target
 * fragment. newInstance stores the current quality code, the target fragment and its request code.
 * onCreateDialog builds the view and pre-checks the matching button through selectQuality, while
 * ignoreChanges keeps that programmatic check from counting as a choice. A user tap reaches
 * onCheckedChanged, which maps the button back to a code, calls the target's onActivityResult with
 * RESULT_OK and dismisses. onResume and onConfigurationChanged size the window the same way.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;

public class VideoQualityDialogFragment extends DialogFragment implements
                                                               RadioGroup.OnCheckedChangeListener {

    private RadioGroup qualityGroup;
    /**
     * True only while selectQuality checks a button itself, so onCheckedChanged skips that change
     * instead of reporting it and dismissing the dialog.
     */
    private boolean ignoreChanges;

    /**
     * The target fragment and request code are kept on the fragment for onCheckedChanged to
     * deliver the result; selectedQuality is read back in onCreateDialog.
     */
    public static VideoQualityDialogFragment newInstance(Fragment targetFragment, int requestCode,
                                                         int selectedQuality){
        /**
         * Bundle arguments to pass when dialog is created, so it can be added back to the activity.
         */
        Bundle args = new Bundle();
        args.putInt("argVideoQuality", selectedQuality);

        VideoQualityDialogFragment fragment = new VideoQualityDialogFragment();
        fragment.setArguments(args);
        /**
         * Keeps communication between target fragment and target dialog, even after
         * screen rotation or lifecycle event.
         */
        fragment.setTargetFragment(targetFragment, requestCode);

        return fragment;
    }

    private void selectQuality(int selectedQuality) {
        // Raised before check() because the listener is already attached in onCreateDialog and
        // RadioGroup.check() calls it right away; it is lowered again at the end.
        ignoreChanges = true;
        // Codes 3, 2 and 4 pick the low, medium and high buttons; any other value, such as the
        // fallback 1, picks auto.
        switch (selectedQuality){
            case 3:
                qualityGroup.check(R.id.radioButtonLow);
                break;
            case 2:
                qualityGroup.check(R.id.radioButtonMedium);
                break;
            case 4:
                qualityGroup.check(R.id.radioButtonHigh);
                break;
            default:
                qualityGroup.check(R.id.radioButtonAuto);
                break;
        }
        ignoreChanges = false;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        if (!ignoreChanges) {
            int quality;
            // Reverse of selectQuality's mapping, so a code passed in comes back unchanged: low
            // gives 3, medium 2, high 4 and anything else 1.
            switch (checkedId){
                case R.id.radioButtonHigh:
                    quality = 4;
                    break;
                case R.id.radioButtonMedium:
                    quality = 2;
                    break;
                case R.id.radioButtonLow:
                    quality = 3;
                    break;
                default:
                    quality = 1;
                    break;
            }
            /**
             * Returns the result of the action.
             */
            Intent resultData = new Intent();
            resultData.putExtra("resultVideoQuality", quality);

            // The result goes only to the fragment passed to newInstance, tagged with its request
            // code, with the code under the extra resultVideoQuality.
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_OK, resultData);

            // Closes after the first real choice, so there is no separate confirm step.
            dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Window dialogWindow = getDialog().getWindow();
        // Phones in portrait get the screen width minus dialog_margin, e.g. a 1080 px screen with
        // a 64 px margin gives a 1016 px wide window; all other cases get the fixed
        // dialog_max_width, and height always wraps content.
        if (getResources().getBoolean(R.bool.is_phone) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialogWindow.setLayout(
                    NetworkUtils.getScreenSize(getActivity()).x - getResources().getDimensionPixelSize(
                            R.dimen.dialog_margin),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }else{
            dialogWindow.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video_quality);

        /**
         * Find the radio group in the dialog and check for the selected video quality to
         * be checked by default.
         */
        qualityGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupVideoQuality);
        // The listener is attached before selectQuality runs, which is why selectQuality has to
        // raise ignoreChanges around its check().
        qualityGroup.setOnCheckedChangeListener(this);
        // A missing argument falls back to 1, which selectQuality treats as the auto button.
        selectQuality(getArguments().getInt("argVideoQuality", 1));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * Make modifications to optimum size for different screens.
         */
        Window dialogWindow = getDialog().getWindow();
        // Repeats the sizing of onConfigurationChanged once the dialog window is showing, so the
        // first display already has the right width.
        if (getResources().getBoolean(R.bool.is_phone) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialogWindow.setLayout(
                    NetworkUtils.getScreenSize(getActivity()).x - getResources().getDimensionPixelSize(
                            R.dimen.dialog_margin),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }else{
            dialogWindow.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }
    }

}
