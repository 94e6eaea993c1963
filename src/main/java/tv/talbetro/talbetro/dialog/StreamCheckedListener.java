/*
 * Turns a check in a StreamPickerDialog's stream group into a result and closes that dialog. The
 * reported value is the checked button's id, sent to the dialog's target fragment as an OK result
 * or, when there is no target, to the dialog's streamListener.
 */
package tv.talbetro.talbetro.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

class StreamCheckedListener implements RadioGroup.OnCheckedChangeListener {

    final StreamPickerDialog dialog;

    StreamCheckedListener(StreamPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup unused, int checkedId) {
        Fragment target = dialog.getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            // The value is the group's checked view id, so the buttons' ids are what the receiver
            // gets as stream indexes.
            data.putExtra("resultSelectedStreamIndex", dialog.streamGroup.getCheckedRadioButtonId());
            target.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, data);
        } else {
            dialog.streamListener.onStreamSelected(dialog.streamGroup.getCheckedRadioButtonId());
        }

        dialog.dismiss();
    }
}
