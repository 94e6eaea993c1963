/*
 * Shows a borderless, untitled dialog with cast and stop buttons and reports which was pressed,
 * together with the item index given at creation. With a target fragment, the choice goes to it as
 * an OK result Intent carrying the index and a cast flag. Without one, it goes to the hosting
 * activity through CastOptionsListener. onAttach picks the listener, onCreateDialog reads the
 * index and wires both buttons, and each click reports once and then dismisses.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

import tv.talbetro.talbetro.R;

public class CastOptionsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set only when there is no target fragment; cleared again in onDetach.
     */
    private CastOptionsListener listener;
    /**
     * Read from the arguments in onCreateDialog, which runs before any click can arrive.
     */
    private int vodIndex;

    public interface CastOptionsListener {
        void onCastRequested(int tag);

        void onStopRequested(int tag);
    }

    public CastOptionsDialog() {
    }

    /**
     * The result goes to target's onActivityResult with requestCode instead of to the activity.
     */
    public static CastOptionsDialog newInstance(int tag, Fragment target, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("argVodIndex", tag);
        CastOptionsDialog f = new CastOptionsDialog();
        f.setTargetFragment(target, requestCode);
        f.setArguments(args);
        return f;
    }

    /**
     * Has no target, so the hosting activity must implement CastOptionsListener.
     */
    public static CastOptionsDialog newInstance(int tag) {
        Bundle args = new Bundle();
        args.putInt("argVodIndex", tag);
        CastOptionsDialog f = new CastOptionsDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // With a target fragment the activity is never cast, so it need not implement the
            // listener; a failed cast is rethrown with the context in its message.
            if (getTargetFragment() == null) {
                listener = (CastOptionsListener) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDatePickerDialogFragmentResult");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        Fragment targetFragment = getTargetFragment();
        switch (v.getId()) {
            case R.id.buttonCast:
                if (targetFragment != null) {
                    Intent data = new Intent();
                    data.putExtra("resultTag", vodIndex);
                    // true marks a cast request; the stop branch sends false under the same key.
                    data.putExtra("resultCastVideo", true);
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                } else {
                    listener.onCastRequested(vodIndex);
                }

                dismiss();
                break;
            case R.id.buttonStop:
                if (targetFragment != null) {
                    Intent data = new Intent();
                    data.putExtra("resultTag", vodIndex);
                    data.putExtra("resultCastVideo", false);
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                } else {
                    listener.onStopRequested(vodIndex);
                }
                dismiss();
                break;
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        vodIndex = getArguments().getInt("argVodIndex");
        Dialog dialog = new Dialog(getContext());
        // The transparent window background lets the layout draw its own shape, and the title
        // feature has to be requested before setContentView.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cast_options);

        View buttonCast = dialog.findViewById(R.id.buttonCast);
        buttonCast.setOnClickListener(this);
        View buttonStop = dialog.findViewById(R.id.buttonStop);
        buttonStop.setOnClickListener(this);

        return dialog;
    }
}
