/*
 * Shows a borderless, untitled dialog offering to play a movie or its trailer, and forwards the
 * choice to the hosting activity through PlayOptionsListener. There is no target-fragment path:
 * onAttach always casts the activity, so the host must implement the interface. onResume sizes the
 * window by device type and orientation, and each click calls the listener once and then
 * dismisses.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;

public class PlayOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Held only between onAttach and onDetach.
     */
    private PlayOptionsListener listener;

    public interface PlayOptionsListener {
        void onPlayTrailer();

        void onPlayMovie();
    }

    public PlayOptionsDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // An activity that does not implement PlayOptionsListener makes attaching fail with
            // ClassCastException.
            listener = (PlayOptionsListener) getActivity();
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
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // A phone in portrait gets the screen width minus a margin; every other case gets a fixed
        // maximum width. Height wraps content.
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
    public void onClick(View v) {
        // The listener is called before dismiss, so the host reacts while this fragment is still
        // attached.
        switch (v.getId()) {
            case R.id.buttonPlayMovie:
                listener.onPlayMovie();
                dismiss();
                break;
            case R.id.buttonPlayTrailer:
                listener.onPlayTrailer();
                dismiss();
                break;
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must come before setContentView, or the window feature request is rejected.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_play_movie_options);

        View buttonPlayMovie = dialog.findViewById(R.id.buttonPlayMovie);
        buttonPlayMovie.setOnClickListener(this);
        View buttonPlayTrailer = dialog.findViewById(R.id.buttonPlayTrailer);
        buttonPlayTrailer.setOnClickListener(this);

        return dialog;
    }
}
