package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

/**
 * A grid of TV channels filtered by a language pattern (matched against the channel's category)
 * and by name text.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    public interface ChannelListener {
        void onChannelClick(int position);
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageLoaderImageView logoView;
        TextView titleView;
        ChannelListener listener;

        ChannelViewHolder(View itemView, ChannelListener listener) {
            super(itemView);
            logoView = (ImageLoaderImageView) itemView.findViewById(R.id.imageViewLogo);
            titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onChannelClick(getAdapterPosition());
        }
    }

    private ArrayList<Channel> channels;
    private ArrayList<Channel> visibleChannels = new ArrayList<>();
    private LayoutInflater inflater;
    private ChannelListener listener;
    private String countryFilter = ".*";
    private String textFilter = "";

    public ChannelAdapter(Context context, ArrayList<Channel> channels, ChannelListener listener) {
        this.channels = channels;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        visibleChannels.addAll(channels);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelViewHolder(inflater.inflate(R.layout.item_radio_channel_grid, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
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
        textFilter = text.toLowerCase(Locale.getDefault());
        applyFilter();
    }

    private void applyFilter() {
        visibleChannels.clear();
        for (Channel channel : channels) {
            if (channel.category.matches(countryFilter)
                    && channel.name.toLowerCase(Locale.getDefault()).contains(textFilter)) {
                visibleChannels.add(channel);
            }
        }
        notifyDataSetChanged();
    }
}
