/*
 * Dialog click handler that clears every download through DownloadsFragment.clearAllDownloads,
 * whichever dialog or button fired it.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {

    final DownloadsFragment fragment;

    ActionClickListener(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface devicesDialog, int keyCode) {
        fragment.clearAllDownloads();
    }

}
