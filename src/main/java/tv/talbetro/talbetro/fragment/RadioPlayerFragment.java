/*
 * Radio screen that controls RadioPlayerService through broadcasts and shows its state. Three
 * receivers work directly on this fragment's package-visible fields. RadioChannelReceiver switches
 * channels, ServiceStateReceiver maps service status codes onto the button, spinner and
 * visualizer, and NetworkStateReceiver reacts to connectivity changes. All three are registered in
 * onStart and unregistered in onStop, and they depend on the views bound in onCreateView.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.service.RadioPlayerService;
import tv.talbetro.talbetro.widget.CustomVisualizerView;

public class RadioPlayerFragment extends Fragment implements View.OnClickListener {

    TextView titleView;

    ImageView thumbnailView;

    ImageButton playPauseButton;

    View progressView;

    CustomVisualizerView visualizerView;
    ImageLoader imageLoader;

    RadioChannel channel;

    /**
     * Starts true, so the first tap on the button sends a stop.
     */
    boolean playing = true;

    /**
     * NetworkStateReceiver sets this when the network is lost and clears it on reconnect, so each
     * change is handled once.
     */
    boolean networkLost;

    private BroadcastReceiver playerReceiver = new RadioChannelReceiver(this);
    private BroadcastReceiver serviceReceiver = new ServiceStateReceiver(this);
    private BroadcastReceiver networkReceiver = new NetworkStateReceiver(this);

    @Override
    public void onClick(View v) {
        // Only the play/pause button is wired to this listener; the null check skips taps that
        // arrive while the fragment has no activity.
        if (v.getId() == R.id.buttonPlayPause && getActivity() != null) {
            // A tap while playing broadcasts a stop and shows the play icon. Otherwise it restarts
            // the service with the current channel's URL and shows the spinner until the service
            // reports back. That branch needs a channel already set by RadioChannelReceiver.
            if (playing) {
                playing = false;
                getActivity().sendBroadcast(RadioPlayerService.buildStopIntent());
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                playing = true;
                RadioPlayerService.startPlayer(getActivity(), channel.streamUrl, 0);
                progressView.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                AnalyticsEvents.logRadioListen(getActivity(), channel.name, channel.category);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_radio_player, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Service callbacks and channel commands come over the in-process local bus; connectivity
        // changes are system broadcasts, so that receiver is registered on the activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceReceiver,
                new IntentFilter("tv.talbetro.talbetro.radioPlayerServiceCallbackAction"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerReceiver,
                new IntentFilter("com.talbeTro.talbeTro.RadioPlayerFragmentCallback"));
        getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // If the service is already running when the screen starts, it is sent the pause intent
        // and the visualizer starts; onStop sends the resume intent in return.
        if (RadioPlayerService.isRunning) {
            getActivity().sendBroadcast(RadioPlayerService.buildPauseIntent());
            visualizerView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playerReceiver);
        getActivity().unregisterReceiver(networkReceiver);

        // Sent on every stop, whether or not the service is running.
        getActivity().sendBroadcast(RadioPlayerService.buildResumeIntent());
        visualizerView.reset();
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered at that moment, so this reaches
     * RadioChannelReceiver only while a RadioPlayerFragment is started.
     */
    public static void startPlayback(Context context, RadioChannel channel) {
        Intent startIntent = new Intent("com.talbeTro.talbeTro.RadioPlayerFragmentCallback");
        startIntent.putExtra("extraRadioChannel", channel);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startIntent);
    }

    /**
     * The intent carries no channel extra, which RadioChannelReceiver handles as a stop.
     */
    public static void requestStatus(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talbeTro.talbeTro.RadioPlayerFragmentCallback"));
    }

    private void bindViews(View view) {
        imageLoader = ImageLoader.getInstance();
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        thumbnailView = (ImageView) view.findViewById(R.id.imageViewThumbnail);
        progressView = view.findViewById(R.id.progressBarPlay);
        playPauseButton = (ImageButton) view.findViewById(R.id.buttonPlayPause);
        playPauseButton.setOnClickListener(this);
        visualizerView = (CustomVisualizerView) view.findViewById(R.id.visualizerView);
    }
}
