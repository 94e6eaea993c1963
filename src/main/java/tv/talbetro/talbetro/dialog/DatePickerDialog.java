/*
 * Shows a strip of seven day buttons ending with today, with the chosen day's year and date above
 * them, and reports the day the user picks. onCreateDialog reads the preselected time from the
 * arguments, labels the buttons from today back six days and checks the one whose day of month
 * matches. WeekDayCheckedListener then uses the package-visible fields here to update the header
 * and deliver the result, either to a target fragment or to the activity's DateSelectionListener.
 * onResume and onConfigurationChanged size the window by device type and orientation.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;

public class DatePickerDialog extends DialogFragment {

    /**
     * These fields are package-visible so WeekDayCheckedListener can read them; listener is
     * assigned only when no target fragment exists.
     */
    DateSelectionListener listener;
    TextView yearView;
    TextView dateView;
    RadioGroup daysGroup;
    /**
     * Kept so the checked listener can find the checked button among this dialog's views.
     */
    Dialog dialog;

    public interface DateSelectionListener {
        void onDateSelected(long dateInMillis);
    }

    public DatePickerDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A target fragment receives results through onActivityResult, so in that case the
            // activity need not implement DateSelectionListener.
            if (getTargetFragment() == null) {
                listener = (DateSelectionListener) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDatePickerDialogFragmentResult");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Window window = getDialog().getWindow();
        // A phone in portrait gets the screen width minus a margin; a phone in landscape and any
        // other device get a fixed maximum width. Height always wraps content.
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
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_week_view);

        // getArguments must be non-null. If the key is absent, getLong yields 0, which selects the
        // epoch instant.
        long dateSelectedInMillis = getArguments().getLong("extraDateSelectedInMillis");
        Calendar cSelected = Calendar.getInstance();
        cSelected.setTimeInMillis(dateSelectedInMillis);

        // Starts at now and steps back one day per button, so button 6 shows today and button 0
        // shows six days ago.
        Calendar cCurrent = Calendar.getInstance();

        yearView = (TextView) dialog.findViewById(R.id.textViewYear);
        dateView = (TextView) dialog.findViewById(R.id.textViewDate);

        yearView.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(cSelected.getTime()));
        dateView.setText(new SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(cSelected.getTime()));

        SimpleDateFormat dFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        TextView textView = (TextView) dialog.findViewById(R.id.textViewDay6);
        textView.setText(dFormat.format(cCurrent.getTime()));
        RadioButton radioButton = (RadioButton) dialog.findViewById(R.id.radioButton6);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        // Matching compares only the day of month, not month or year. A selection on the 5th
        // checks whichever of the seven buttons shows 5.
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        // The same labelling repeats for buttons 5 down to 0. Calendar.add rolls over month and
        // year boundaries, so the 1st steps back to the last day of the previous month.
        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay5);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton5);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay4);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton4);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay3);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton3);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay2);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton2);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay1);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton1);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        cCurrent.add(Calendar.DATE, -1);
        textView = (TextView) dialog.findViewById(R.id.textViewDay0);
        textView.setText(dFormat.format(cCurrent.getTime()));
        radioButton = (RadioButton) dialog.findViewById(R.id.radioButton0);
        radioButton.setText(cCurrent.get(Calendar.DATE) + "");
        if (cCurrent.get(Calendar.DATE) == cSelected.get(Calendar.DATE)) {
            radioButton.setChecked(true);
        }

        daysGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupDays);
        // The listener is attached after the preselection, so the setChecked calls above do not
        // report a result and dismiss at once.
        daysGroup.setOnCheckedChangeListener(new WeekDayCheckedListener(this));

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener was assigned only when there is no target, so it is cleared only in that case.
        if (getTargetFragment() == null) {
            listener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume, so its window can be sized here; the rules match
        // onConfigurationChanged.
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
}
