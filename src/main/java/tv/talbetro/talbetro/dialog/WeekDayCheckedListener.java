/*
 * Turns a day picked in a DatePickerDialog into a timestamp, shows it in that dialog's header,
 * delivers it and then dismisses the dialog. The result goes to the target fragment as an OK
 * result, or otherwise to the dialog's DateSelectionListener.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class WeekDayCheckedListener implements RadioGroup.OnCheckedChangeListener {

    final DatePickerDialog dialog;

    WeekDayCheckedListener(DatePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup unused, int checkedId) {
        // Starts from the current time rather than the preselected date, so the result keeps the
        // time of day from now.
        Calendar cDate = Calendar.getInstance();
        View checkedButton = dialog.dialog.findViewById(dialog.daysGroup.getCheckedRadioButtonId());
        // each day button carries its day offset as a tag
        int daysToAdd = Integer.parseInt((String) checkedButton.getTag());

        cDate.add(Calendar.DAY_OF_MONTH, daysToAdd);

        // Refreshes the header before delivering, though the dialog is dismissed right after.
        dialog.yearView.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(cDate.getTime()));
        dialog.dateView.setText(new SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(cDate.getTime()));

        Fragment targetFragment = dialog.getTargetFragment();

        if (targetFragment != null) {
            Intent data = new Intent();
            data.putExtra("resultTimeInMillis", cDate.getTimeInMillis());
            targetFragment.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, data);
        } else {
            dialog.listener.onDateSelected(cDate.getTimeInMillis());
        }

        dialog.dismiss();
    }
}
