package tv.talbetro.talbetro.activity;

import android.view.View;

/**
 * The error snackbar's retry: loads the channel list again.
 */
class ChannelsRefreshListener implements View.OnClickListener {
    final ChannelsActivity activity;

    ChannelsRefreshListener(ChannelsActivity activity) {
        this.activity = activity;
    }

    /**
     * The clicked view is ignored; a retry always reloads the whole channel list.
     */
    @Override
    public void onClick(View view) {
        activity.loadChannels();
    }
}
