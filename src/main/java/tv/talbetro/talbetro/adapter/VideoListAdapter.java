/*
 * Binds EpisodeItem rows into whichever layout the caller supplies, filling optional views only
 * when they are present or relevant. Type 1 items get description and date/time text. The progress
 * bar, when the layout has one, shows the watched percentage. getTransitionName builds a per-type
 * name that callers can match to a thumbnail for shared-element transitions.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

/**
 * Binds EpisodeItem rows into a caller-supplied layout; the list is held by reference, so changes
 * made to it elsewhere show up only after setItems or another notify call.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private LayoutInflater inflater;
    private int layoutResId;
    private ItemClickListener listener;
    private ArrayList<EpisodeItem> items;

    public VideoListAdapter(Context context, int layoutResId,  ArrayList<EpisodeItem> items, ItemClickListener listener){
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        EpisodeItem vod = items.get(position);

        holder.thumbnail.setImageUrl(vod.thumbnailUrl);
        holder.nameView.setText(vod.name);
        // Only type 1 rows fill the description and date/time; other types leave those views as
        // they are.
        if(vod.type == 1) {
            if(!vod.name.equals(vod.description)) {
                holder.descriptionView.setText(vod.description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }else{
                holder.descriptionView.setVisibility(View.GONE);
            }
            // Date and time come from the item's meta map and are joined as date | time. A missing
            // key prints as null.
            holder.dateTimeView.setText((String)vod.meta.get("metaKeyVodDate") + " | " + (String)vod.meta.get("metaKeyVodTime"));
        }

        // The caller's layout may lack a progress bar, in which case findViewById returned null.
        if(holder.progressBar != null) {
            long total = vod.duration;
            // A zero duration would divide by zero, so progress is set to 0. Otherwise progress is
            // a percentage: position 30 of duration 120 gives 30*100/120 = 25.
            if(total != 0)
                holder.progressBar.setProgress((int) (vod.position * 100 / vod.duration));
            else
                holder.progressBar.setProgress(0);
        }
    }

    public EpisodeItem getItem(int position){
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(layoutResId, parent, false);
        return new VideoViewHolder(v, listener);
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        ImageLoaderImageView thumbnail;
        TextView nameView;
        TextView descriptionView;
        TextView dateTimeView;
        ProgressBar progressBar;

        ItemClickListener listener;

        VideoViewHolder(View v, ItemClickListener listener){
            super(v);
            thumbnail = (ImageLoaderImageView)v.findViewById(R.id.imageView);
            nameView = (TextView)v.findViewById(R.id.textViewName);
            descriptionView = (TextView)v.findViewById(R.id.textViewDescription);
            dateTimeView = (TextView)v.findViewById(R.id.textViewDateTime);
            // Any of these lookups is null if the caller's layout lacks that id, and only
            // progressBar is null-checked when binding.
            progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

            this.listener = listener;
            v.setOnClickListener(this);
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(getAdapterPosition(), thumbnail);
        }
    }

    /**
     * Type 1 names use vodId with the same prefix as DownloadListAdapter's names. Types 3 and 4
     * use contentId with their own prefixes, and any other type gets an empty name.
     */
    public String getTransitionName(int position){
        EpisodeItem item = items.get(position);
        if(item.type == 1) {
            return "transitionThumbnailImage" + item.vodId;
        }else if(item.type == 3){
            return "transitionNameDocumentaryThumbnail" + item.contentId;
        }else if(item.type == 4){
            return "transitionNameSongThumbnail" + item.contentId;
        }else{
            return "";
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Replaces the list reference and rebinds all rows, with no per-row diff.
     */
    public void setItems(ArrayList<EpisodeItem> items){
        this.items = items;
        notifyDataSetChanged();
    }
}
