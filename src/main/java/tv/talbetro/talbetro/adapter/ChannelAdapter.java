/*
 * Shows channels in a grid, reusing the radio grid's view holder and tile layout, and narrows the
 * list with two filters that must both pass. The full list in channels is never changed;
 * visibleChannels is rebuilt from it on every filter change, and the positions used by binding and
 * getItem index that visible copy. Each setter stores its value and reruns the same filter pass.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Channel;

/**
 * A grid of TV channels filtered by a language pattern (matched against the channel's category)
 * and by name text.
 */
public class ChannelAdapter extends RecyclerView.Adapter<RadioChannelAdapter.RadioChannelViewHolder> {

    /**
     * Told of a tap on a channel tile; the tiles are those of the radio grid.
     */
    public interface ChannelListener extends RadioChannelAdapter.RadioChannelClickListener {
    }

    private ArrayList<Channel> channels;
    /**
     * Starts as every channel; positions handed to holders always refer to this list, not to
     * channels.
     */
    private ArrayList<Channel> visibleChannels = new ArrayList<>();
    private LayoutInflater inflater;
    private ChannelListener listener;
    /**
     * Matches any category, so no channel is hidden until a pattern is set.
     */
    private String countryFilter = ".*";
    /**
     * Every string contains the empty string, so this keeps all names.
     */
    private String textFilter = "";

    public ChannelAdapter(Context context, ArrayList<Channel> channels, ChannelListener listener) {
        this.channels = channels;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        visibleChannels.addAll(channels);
    }

    @Override
    public RadioChannelAdapter.RadioChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RadioChannelAdapter.RadioChannelViewHolder(inflater.inflate(R.layout.item_radio_channel_grid, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RadioChannelAdapter.RadioChannelViewHolder holder, int position) {
        Channel channel = visibleChannels.get(position);
        holder.logoView.setImageUrl(channel.imageUrl);
        holder.titleView.setText(channel.name);
    }

    @Override
    public int getItemCount() {
        return visibleChannels.size();
    }

    public Channel getItem(int position) {
        return visibleChannels.get(position);
    }

    /**
     * The pattern is a regex over the channel's category; ".*" shows every channel.
     */
    public void filterByCountry(String pattern) {
        countryFilter = pattern;
        applyFilter();
    }

    public void filterByText(String text) {
        // Lower-cased once here; applyFilter lower-cases each name the same way, which makes the
        // match case-insensitive, e.g. "bbc" finds "BBC One".
        textFilter = text.toLowerCase(Locale.getDefault());
        applyFilter();
    }

    private void applyFilter() {
        visibleChannels.clear();
        for (Channel channel : channels) {
            // matches requires the whole category to fit the regex, so "ar" does not match
            // "arabic" but "ar.*" does.
            if (channel.category.matches(countryFilter)
                    && channel.name.toLowerCase(Locale.getDefault()).contains(textFilter)) {
                visibleChannels.add(channel);
            }
        }
        notifyDataSetChanged();
    }
}
