/*
 * Shows radio channels in a grid, marks the selected channel with a different logo background, and
 * filters by a category pattern and a name search. Both filters are kept as state. Each filter
 * call rebuilds the match list from all channels, using the new value together with the stored
 * other one. The result is applied to visibleChannels by per-item removes and inserts, and click
 * positions refer to that shown list.
 */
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
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class RadioChannelAdapter extends RecyclerView.Adapter<RadioChannelAdapter.RadioChannelViewHolder> {

    public interface RadioChannelClickListener {
        void onChannelClick(int position);
    }

    static class RadioChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageLoaderImageView logoView;
        TextView titleView;

        RadioChannelClickListener listener;

        RadioChannelViewHolder(View itemView, RadioChannelClickListener listener) {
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

    private ArrayList<RadioChannel> channels;
    private LayoutInflater inflater;
    private RadioChannelClickListener listener;

    /**
     * Compared with channel.id at bind time. Changing it through setSelectedChannel rebinds every
     * row.
     */
    private int selectedChannelId;

    private String categoryFilter;
    private String textFilter;

    private ArrayList<RadioChannel> visibleChannels;

    public RadioChannelAdapter(Context context, ArrayList<RadioChannel> channels, int selectedChannelId, RadioChannelClickListener listener) {
        this.channels = channels;
        this.selectedChannelId = selectedChannelId;
        this.listener = listener;

        inflater = LayoutInflater.from(context);

        // '.*' matches any category and an empty text filter skips the name check, so all channels
        // show at first.
        categoryFilter = ".*";
        textFilter = "";

        visibleChannels = new ArrayList<>();
        visibleChannels.addAll(channels);
    }

    @Override
    public void onBindViewHolder(RadioChannelViewHolder holder, int position) {
        RadioChannel channel = visibleChannels.get(position);

        // Both branches set a background, so a recycled row never keeps a highlight from an
        // earlier bind.
        if (selectedChannelId == channel.id)
            holder.logoView.setBackgroundResource(R.drawable.shape_channel_background_selected);
        else
            holder.logoView.setBackgroundResource(R.drawable.shape_channel_background);

        holder.logoView.setImageUrl(channel.logoUrl);
        holder.titleView.setText(channel.name);
    }

    public RadioChannel getItem(int position) {
        return visibleChannels.get(position);
    }

    @Override
    public int getItemCount() {
        return visibleChannels.size();
    }

    @Override
    public RadioChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RadioChannelViewHolder(inflater.inflate(R.layout.item_radio_channel_grid, parent, false), listener);
    }

    public void setSelectedChannel(int selectedChannelId) {
        this.selectedChannelId = selectedChannelId;

        // A full refresh is used because the positions of the previously and newly selected rows
        // are not tracked.
        notifyDataSetChanged();
    }

    public void filterByCategory(String category) {
        // The pattern itself is lower-cased and must match the whole lower-cased category, as
        // String.matches requires. For example, 'news' matches 'News' but not 'World News', while
        // '.*news' matches both.
        this.categoryFilter = category.toLowerCase(Locale.getDefault());

        ArrayList<RadioChannel> filteredChannels = new ArrayList<>();

        for (RadioChannel channel : channels) {
            if (channel.category.toLowerCase(Locale.getDefault()).matches(categoryFilter)) {
                if (textFilter.isEmpty())
                    filteredChannels.add(channel);
                else {
                    if (channel.name.toLowerCase(Locale.getDefault()).contains(textFilter))
                        filteredChannels.add(channel);
                }
            }
        }

        applyFilter(filteredChannels);
    }

    public void filterByText(String text) {
        // Stored lower-cased and compared with contains against the lower-cased name. For example,
        // 'jazz' matches 'Jazz Live'.
        this.textFilter = text.toLowerCase(Locale.getDefault());

        ArrayList<RadioChannel> filteredChannels = new ArrayList<>();

        for (RadioChannel channel : channels) {
            if (!textFilter.isEmpty()) {
                if (!channel.name.toLowerCase(Locale.getDefault()).contains(textFilter))
                    continue;
            }

            if (channel.category.toLowerCase(Locale.getDefault()).matches(categoryFilter))
                filteredChannels.add(channel);
        }

        applyFilter(filteredChannels);
    }

    /**
     * The first pass removes shown channels that are absent from the filtered list, stepping i
     * back after each removal so the channel now at i is checked. The second pass inserts each
     * filtered channel not yet shown at its filtered index. Both lists follow the order of
     * channels, so the shown list keeps that order. For example, with channels [A,B,C,D], shown
     * [A,B,C] and filtered [B,D]: A and C go, then D is inserted at 1, giving [B,D].
     */
    private void applyFilter(ArrayList<RadioChannel> filteredChannels) {
        for (int i = 0; i < visibleChannels.size(); i++) {
            if (!filteredChannels.contains(visibleChannels.get(i))) {
                visibleChannels.remove(i);

                notifyItemRemoved(i);

                i--;
            }
        }

        for (int i = 0; i < filteredChannels.size(); i++) {
            RadioChannel channel = filteredChannels.get(i);

            if (!visibleChannels.contains(channel)) {
                visibleChannels.add(i, channel);

                notifyItemInserted(i);
            }
        }
    }

}
