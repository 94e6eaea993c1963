/*
 * A click deletes the download: it calls DownloadsFragment.deleteDownload with the position and
 * item captured at construction, whatever button was pressed.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

import tv.talbetro.talbetro.model.DownloadItem;

class ConfirmDownloadListener implements DialogInterface.OnClickListener {

    final DownloadsFragment fragment;
    final int position;
    final DownloadItem item;

    ConfirmDownloadListener(DownloadsFragment fragment, int position, DownloadItem item) {
        this.fragment = fragment;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.deleteDownload(position, item);
    }

}
