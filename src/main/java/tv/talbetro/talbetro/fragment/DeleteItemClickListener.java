/*
 * Deletes a single download when its dialog is clicked by handing DownloadsFragment.deleteDownload
 * the list position and item stored at construction. Which button was pressed makes no difference.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

import tv.talbetro.talbetro.model.DownloadItem;

class DeleteItemClickListener implements DialogInterface.OnClickListener {

    final DownloadsFragment fragment;
    final int position;
    final DownloadItem item;

    DeleteItemClickListener(DownloadsFragment fragment, int position, DownloadItem item) {
        this.fragment = fragment;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.deleteDownload(position, item);
    }

}
