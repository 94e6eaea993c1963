/*
 * Applies broadcast results to a channel-details fragment by writing its fields and views,
 * choosing the work by an integer action type. A VOD-list broadcast rebuilds the list adapter and,
 * on the first delivery only, stores the stream list and URL and starts playback locally, through
 * the host activity, or on a cast device. A license broadcast stores the key and reloads the
 * selected stream as protected video, optionally casting it. The license branch reads the streams
 * list and current URL, which the shown code sets only in the VOD-list branch.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import tv.talbetro.talbetro.TalbeTroApplication;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.adapter.DownloadListAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.ChannelItem;

class PlayerReceiver extends BroadcastReceiver {
    final ChannelDetailsFragment2 fragment;

    PlayerReceiver(ChannelDetailsFragment2 channelDetailsFragment2) {
        this.fragment = channelDetailsFragment2;
    }

    // Action types: 1 = VOD list loaded, 2 = channel favorite status, 3 = VOD favorite status, 4 = license key received
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 1, so such a broadcast is handled as a VOD list load.
        int actionType = intent.getIntExtra("extraActionType", 1);
        if (actionType != 1) {
            if (actionType != 2) {
                if (actionType != 3) {
                    if (actionType == 4) {
                        ChannelDetailsFragment2 channelDetailsFragment2 = this.fragment;
                        channelDetailsFragment2.licenseUrl = intent.getStringExtra("extraLicenseKey");
                        // Uses the selected stream's language and the license key stored just
                        // above.
                        this.fragment.playerControls.loadProtectedVideo(this.fragment.currentUrl, true, ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).language, this.fragment.licenseUrl);
                        if (this.fragment.getArguments().getBoolean("argCast", false)) {
                            this.fragment.playerControls.switchToCasting();
                            if (this.fragment.castManager.isConnected()) {
                                // The cast content string joins the URL, the stream language and
                                // code, and the session access token with commas, e.g. "U,L,C,T",
                                // and is sent as DASH.
                                this.fragment.castManager.loadMedia(2, this.fragment.channel.title, ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).name, null, this.fragment.channel.imageUrl, 2, "application/dash+xml", this.fragment.currentUrl + "," + ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).language + "," + ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).code + "," + SessionManager.getInstance(this.fragment.getActivity()).getAccessToken(), 0L);
                                // The cast player is attached only when a cast session is
                                // connected; otherwise the controls are only switched to casting
                                // mode.
                                this.fragment.playerControls.attachCastPlayer(this.fragment.castManager.getCastPlayer());
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // If the extras are absent, the position is -1 and the status is 0.
                this.fragment.vodAdapter.setItemStatus(intent.getIntExtra("extraVodPosition", -1), intent.getByteExtra("extraFavoriteStatus", (byte) 0));
                return;
            }
            this.fragment.channel.favoriteStatus = intent.getByteExtra("extraFavoriteStatus", (byte) 0);
            // Status 2 only shows the progress indicator; any other value hides it and refreshes
            // the favorite button.
            if (this.fragment.channel.favoriteStatus == (byte) 2) {
                this.fragment.favoriteProgress.setVisibility(View.VISIBLE);
            } else {
                this.fragment.favoriteProgress.setVisibility(View.GONE);
                this.fragment.updateFavoriteButton();
            }
        } else {
            this.fragment.vodProgress.setVisibility(View.GONE);
            ArrayList channels = intent.getParcelableArrayListExtra("extraVODList");
            ChannelDetailsFragment2 channelDetailsFragment22 = this.fragment;
            // The adapter is replaced on every VOD-list broadcast, so earlier per-item status
            // changes are not kept.
            channelDetailsFragment22.vodAdapter = new DownloadListAdapter(context, channels, channelDetailsFragment22.favoriteIds, false, this.fragment);
            this.fragment.vodRecycler.setAdapter(this.fragment.vodAdapter);
            // Stream setup runs only while no URL is set, so later list broadcasts do not restart
            // playback.
            if (this.fragment.currentUrl == null) {
                this.fragment.selectedStreamIndex = 0;
                this.fragment.streams = intent.getParcelableArrayListExtra("argLiveUrlList");
                this.fragment.currentUrl = intent.getStringExtra("extraLiveUrl");
                // When the selected stream is enabled but application initialization failed, an
                // error dialog is shown and the return skips the screen-cast button and empty-list
                // updates below.
                if (((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).enabled && ((TalbeTroApplication) this.fragment.getActivity().getApplication()).initFailed) {
                    new AlertDialog.Builder(this.fragment.getActivity()).setMessage(R.string.error_hss_player_initialize_failed).setPositiveButton(R.string.ok, new BackPressDialogListener(this)).show();
                    return;
                } else if (((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).enabled && ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).language != null) {
                    ((ChannelDetailsFragment2.ChannelDetailsHost) this.fragment.getActivity()).playStream(((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).code);
                } else {
                    // Streams that are disabled or have no language are played directly from the
                    // URL and logged with the channel title, category and stream name.
                    this.fragment.playerControls.loadVideoUrl(this.fragment.currentUrl, true, ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).enabled);
                    AnalyticsEvents.logLiveChannel(context, this.fragment.channel.title, this.fragment.channel.category, ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).name);
                    if (this.fragment.getArguments().getBoolean("argCast", false)) {
                        this.fragment.playerControls.switchToCasting();
                        if (this.fragment.castManager.isConnected()) {
                            // Unlike the license branch, this cast uses HLS and sends the bare URL
                            // without a token.
                            this.fragment.castManager.loadMedia(2, this.fragment.channel.title, ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).name, null, this.fragment.channel.imageUrl, 2, "application/x-mpegURL", this.fragment.currentUrl, 0L);
                            this.fragment.playerControls.attachCastPlayer(this.fragment.castManager.getCastPlayer());
                        }
                    }
                }
                // The stream name and chooser are shown only when more than one stream exists.
                if (this.fragment.streams.size() > 1) {
                    this.fragment.currentStreamText.setText("(" + ((ChannelItem) this.fragment.streams.get(this.fragment.selectedStreamIndex)).name + ")");
                    this.fragment.selectStreamButton.setVisibility(View.VISIBLE);
                }
            }
            // The screen-cast button can be null, so it is checked first.
            if (this.fragment.screenCastButton != null) {
                this.fragment.screenCastButton.setEnabled(true);
            }
            // An empty VOD list shows the no-items text instead.
            if (channels.isEmpty()) {
                this.fragment.noVodsText.setVisibility(View.VISIBLE);
            } else {
                this.fragment.noVodsText.setVisibility(View.GONE);
            }
        }
    }
}
