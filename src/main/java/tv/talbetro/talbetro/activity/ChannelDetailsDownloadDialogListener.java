package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;

import tv.talbetro.talbetro.model.VodItem;

/**
 * Confirms downloading an item the server reported as a duplicate, requesting it again.
 */
class ChannelDetailsDownloadDialogListener implements DialogInterface.OnClickListener {
    final ChannelDetailsActivity activity;
    final VodItem vod;

    /**
     * The button that was clicked is never checked, so this must be attached only to the
     * confirming button.
     */
    ChannelDetailsDownloadDialogListener(ChannelDetailsActivity activity, VodItem vod) {
        this.activity = activity;
        this.vod = vod;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startDownload(vod, false);
    }
}
