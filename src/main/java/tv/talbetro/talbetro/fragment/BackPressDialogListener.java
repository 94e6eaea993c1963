/*
 * Dialog click handler that, whichever button is pressed, calls onBackPressed on the activity
 * hosting the fragment reached through the given PlayerReceiver.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

class BackPressDialogListener implements DialogInterface.OnClickListener {

    final PlayerReceiver fragment;

    BackPressDialogListener(PlayerReceiver fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.fragment.getActivity().onBackPressed();
    }
}
