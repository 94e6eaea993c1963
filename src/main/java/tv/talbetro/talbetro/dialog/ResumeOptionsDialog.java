/*
 * Asks whether playback should resume or start over, and sends the answer to the target fragment
 * as an OK result through onActivityResult. newInstance stores an item tag and a casting flag as
 * arguments. onCreateDialog copies them into fields before wiring the buttons, and both buttons
 * echo them back unchanged beside a resume flag. Both clicks call the target directly, so one is
 * required. onResume sizes the window by device type and orientation.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;

public class ResumeOptionsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Copied from the arguments in onCreateDialog, so they are set before any click and again
     * whenever the dialog is recreated.
     */
    private int tag;
    private boolean isCasting;

    public static ResumeOptionsDialog newInstance(int tag, boolean isCasting, Fragment target, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("extraTag", tag);
        args.putBoolean("extraIsCasting", isCasting);
        ResumeOptionsDialog f = new ResumeOptionsDialog();
        f.setArguments(args);
        f.setTargetFragment(target, requestCode);
        return f;
    }

    @Override
    public void onClick(View v) {
        Fragment target = getTargetFragment();
        switch (v.getId()) {
            case R.id.buttonResume:
                // resultResume is true here and false for the from-start button. resultTag and
                // resultIsCasting echo the creation arguments, so the receiver can tell which item
                // and mode the answer is for.
                Intent data = new Intent();
                data.putExtra("resultResume", true);
                data.putExtra("resultTag", tag);
                data.putExtra("resultIsCasting", isCasting);
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                dismiss();
                break;
            case R.id.buttonFromStart:
                data = new Intent();
                data.putExtra("resultResume", false);
                data.putExtra("resultTag", tag);
                data.putExtra("resultIsCasting", isCasting);
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                dismiss();
                break;
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_resume_options);

        Bundle extras = getArguments();
        tag = extras.getInt("extraTag");
        isCasting = extras.getBoolean("extraIsCasting");

        View buttonFromStart = dialog.findViewById(R.id.buttonFromStart);
        buttonFromStart.setOnClickListener(this);
        View buttonResume = dialog.findViewById(R.id.buttonResume);
        buttonResume.setOnClickListener(this);

        return dialog;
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
}
