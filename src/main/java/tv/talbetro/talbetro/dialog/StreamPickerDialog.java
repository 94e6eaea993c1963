package tv.talbetro.talbetro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.ChannelItem;
import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Dialog that lists a channel's streams, one radio button each. The button at the passed position
 * starts out checked.
 */
public class StreamPickerDialog extends DialogFragment{

    /**
     * Set in onAttach only when there is no target fragment. With a target fragment it stays null
     * here.
     */
    OnStreamSelectedListener streamListener;
    RadioGroup streamGroup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            /*
              If no target fragment exists, the activity is cast to {@link OnStreamSelectedListener}.
               */
            if (getTargetFragment() == null) {
                // If the activity does not implement the interface, the cast throws. The exception
                // is then rethrown with the context's name in its message.
                streamListener = (OnStreamSelectedListener) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDatePickerDialogFragmentResult");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same sizing as onResume, applied again so the width follows the new orientation. On a
        // phone in portrait the width is the screen width minus dialog_margin, e.g. 1080 - 64 =
        // 1016 px; otherwise it is the fixed dialog_max_width.
        Window dialogWindow = getDialog().getWindow();
        if (getResources().getBoolean(R.bool.is_phone) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialogWindow.setLayout(
                    NetworkUtils.getScreenSize(getActivity()).x - getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }else{
            dialogWindow.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        // requestWindowFeature has to run before setContentView, or Android throws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_stream);

        /**
         * Gets arguments, passed at creation stage.
         */
        ArrayList<ChannelItem> channelItems = getArguments().getParcelableArrayList("argChannelStreams");
        // This is 0 when the argument is missing, so the first stream is checked.
        int selectedStream = getArguments().getInt("argSelectedStream");

        /**
         * Find the radio group in the dialog and inflate list of available streams in the 'group viewgroup'.
         * Set the default '{@link StreamCheckedListener}' listener and check for the selected stream to be
         * checked by default.
         */
        streamGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupStream);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < channelItems.size(); i++) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.item_stream_radio_button, streamGroup, false);
            // Each button id is its list position, so a checked id maps straight to an index in
            // channelItems.
            radioButton.setId(i);
            radioButton.setText(channelItems.get(i).name);

            // A position outside 0..size-1 leaves no button checked.
            if (selectedStream == i) {
                radioButton.setChecked(true);
            }

            streamGroup.addView(radioButton);
        }

        // The listener is set only after the loop, so the initial check is never reported as a
        // selection.
        streamGroup.setOnCheckedChangeListener(new StreamCheckedListener(this));

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears only the activity reference that onAttach set; the target-fragment path never
        // assigned it.
        if (getTargetFragment() == null)
            streamListener = null;
    }

    @Override
     public void onResume() {
         super.onResume();
         /**
          * Make modifications to optimum size for different screens.
          */
         Window dialogWindow = getDialog().getWindow();
         if (getResources().getBoolean(R.bool.is_phone) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
             dialogWindow.setLayout(
                     NetworkUtils.getScreenSize(getActivity()).x - getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                     WindowManager.LayoutParams.WRAP_CONTENT);
             dialogWindow.setGravity(Gravity.CENTER);
         }else{
             dialogWindow.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_max_width), WindowManager.LayoutParams.WRAP_CONTENT);
             dialogWindow.setGravity(Gravity.CENTER);
         }
     }

    /**
     * Interface to allow activity or fragment that uses this dialog, to implement
     * custom functionality on institution of the dialog.
     */
    public interface OnStreamSelectedListener {
        /**
         * Called when a stream was selected in this dialog.
         */
        void onStreamSelected(int selectedStream);
    }

    /**
     * Arguments and the target fragment are kept by the fragment manager, so they survive
     * recreation. If targetFragment is null, onAttach falls back to the activity.
     */
    public static StreamPickerDialog newInstance(Fragment targetFragment, int requestCode, ArrayList<ChannelItem> channelItems, int selectedPosition){
        /**
         * Bundle arguments to pass when dialog is created, so it can be added back to the activity.
         */
        Bundle args = new Bundle();
        args.putParcelableArrayList("argChannelStreams", channelItems);
        args.putInt("argSelectedStream", selectedPosition);

        StreamPickerDialog fragment = new StreamPickerDialog();
        fragment.setArguments(args);
        /**
         * Keeps communication between target fragment and target dialog, even after
         * screen rotation or lifecycle event.
         */
        fragment.setTargetFragment(targetFragment, requestCode);

        return fragment;
    }
}
