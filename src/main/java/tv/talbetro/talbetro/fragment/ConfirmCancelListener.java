/*
 * Dialog click handler that deletes one download through DownloadsFragment.deleteDownload. It
 * passes the position and item fixed when the listener was built and ignores which button was
 * clicked.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

import tv.talbetro.talbetro.model.DownloadItem;

class ConfirmCancelListener implements DialogInterface.OnClickListener {

    final DownloadsFragment fragment;
    final int position;
    final DownloadItem item;

    ConfirmCancelListener(DownloadsFragment fragment, int position, DownloadItem item) {
        this.fragment = fragment;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.deleteDownload(position, item);
    }

}
