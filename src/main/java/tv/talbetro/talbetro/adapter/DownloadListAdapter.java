/*
 * Shows a filterable list of VodItem downloads in a RecyclerView. The full source list is kept in
 * items and the rows on screen in visibleItems. Binding, getItem and getTransitionName all read
 * visibleItems by position. filter rebuilds the match set from items, and updateVisible applies it
 * with a notification for each changed row. Download buttons are disabled for ids in selectedIds,
 * which callers can replace or edit through setSelectedIds, selectId and deselectId. Clicks go
 * back to a DownloadClickListener by adapter position.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {

    private LayoutInflater inflater;
    private DownloadClickListener listener;
    /**
     * Full source list, held by the reference the caller passed. filter always starts from it, and
     * removeById edits it.
     */
    private ArrayList<VodItem> items;
    /**
     * Rows actually shown: a subset of items, kept in the same relative order after filtering.
     * Each position passed into or out of the adapter indexes this list.
     */
    private ArrayList<VodItem> visibleItems;

    /**
     * Ids whose download button is disabled. It may be null, which onBindViewHolder treats as an
     * empty set.
     */
    private HashSet<Long> selectedIds;
    private boolean showDateTime;

    public DownloadListAdapter(Context context, ArrayList<VodItem> items, HashSet<Long> selectedIds, boolean showDateTime, DownloadClickListener listener){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIds = selectedIds;
        this.showDateTime = showDateTime;
        this.listener = listener;

        visibleItems = new ArrayList<>();
        visibleItems.addAll(this.items);
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        VodItem vod = visibleItems.get(position);


        holder.thumbnail.setImageUrl(vod.thumbnailUrl);
        holder.titleView.setText(vod.name);
        // The description row is hidden when it just repeats the title.
        if(!vod.name.equals(vod.description)) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(vod.description);
        }else
            holder.descriptionView.setVisibility(View.GONE);

        if(showDateTime)
            holder.timeView.setText(vod.date + " | " + vod.time);
        else
            holder.timeView.setText(vod.time);


        if(vod.downloadable) {
            holder.downloadButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.downloadButton.setVisibility(View.GONE);
        }

        // The cast makes contains look up a boxed Long. An int would box to Integer, which never
        // equals a Long in the set.
        if(selectedIds != null && selectedIds.contains((long) vod.id))
            holder.downloadButton.setEnabled(false);
        else
            holder.downloadButton.setEnabled(true);

        // setTransitionName exists only from API 21. The name matches getTransitionName, so a
        // shared-element transition can find this thumbnail.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            holder.thumbnail.setTransitionName("transitionThumbnailImage" + vod.id);
    }

    /**
     * Size of the unfiltered list, which can differ from getItemCount while a filter or clear is
     * in effect.
     */
    public int getSourceCount(){
        return items.size();
    }

    public VodItem getItem(int position){
        return visibleItems.get(position);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_vod_vertical_list, parent, false);
        return new DownloadViewHolder(v, listener);
    }

    /**
     * Caches the row views and sends clicks on the whole row and on the download button to one
     * listener.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageLoaderImageView thumbnail;
        TextView titleView;
        TextView descriptionView;
        TextView timeView;
        ImageButton downloadButton;

        DownloadClickListener listener;

        DownloadViewHolder(View v, DownloadClickListener listener){
            super(v);
            thumbnail = (ImageLoaderImageView)v.findViewById(R.id.imageViewThumbnail);
            titleView = (TextView)v.findViewById(R.id.textViewVideoName);
            descriptionView = (TextView)v.findViewById(R.id.textViewDescription);
            timeView = (TextView)v.findViewById(R.id.textViewTime);
            downloadButton = (ImageButton)v.findViewById(R.id.buttonDownload);

            this.listener = listener;
            v.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row-click case relies on the inflated root having the id layoutItemParent.
            // Clicks from any other id match no case and report nothing.
            switch (view.getId()){
                case R.id.layoutItemParent:
                    // Passes the thumbnail so the listener can use it as the shared-element view.
                    listener.onItemClick(getAdapterPosition(), thumbnail);
                    break;
                case R.id.buttonDownload:
                    listener.onDownloadClick(getAdapterPosition());
                    break;
            }
        }
    }

    public interface DownloadClickListener {
        void onItemClick(int position, View v);
        void onDownloadClick(int position);
    }

    public String getTransitionName(int position){
        VodItem vod = visibleItems.get(position);
        return "transitionThumbnailImage" + vod.id;
    }

    /**
     * Empties only the visible rows. items stays intact, so a later filter call brings rows back.
     */
    public void clear(){
        visibleItems.clear();
        notifyDataSetChanged();
    }

    public void setSelectedIds(HashSet<Long> selectedIds){
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public void selectId(long id){
        selectedIds.add(id);
        notifyDataSetChanged();
    }

    public void deselectId(long id){
        selectedIds.remove(id);
        notifyDataSetChanged();
    }

    /**
     * Sets status on the first visible row with this id and rebinds just that row. Rows hidden by
     * the filter are not searched.
     */
    public void setItemStatus(int id, byte status){
        for (int i = 0; i < visibleItems.size(); i++) {
            VodItem vod = visibleItems.get(i);
            if(vod.id == id){
                vod.status = status;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Drops the item with this id from the source and the visible list.
     */
    public void removeById(int id){
        // Searches items rather than visibleItems, so a row hidden by the filter is still dropped
        // from the source. The visible position is then looked up with indexOf on the removed
        // object, and a row that is not visible sends no notification.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                VodItem vod = items.remove(i);
                int position = visibleItems.indexOf(vod);
                if (position >= 0) {
                    visibleItems.remove(position);
                    notifyItemRemoved(position);
                }
                break;
            }
        }
    }

    public void filter(String query){
        // Matching is case-insensitive because both the query and the names are lowercased with
        // the default locale. An empty query matches every item, for example after the search box
        // is cleared.
        query = query.toLowerCase(Locale.getDefault());
        ArrayList<VodItem> matchedItems = new ArrayList<>();
        if(query.isEmpty())
            matchedItems.addAll(items);
        else
            for (VodItem vod : items) {
                if (vod.name.toLowerCase(Locale.getDefault()).contains(query))
                    matchedItems.add(vod);
            }
        updateVisible(matchedItems);
    }

    // Removes items no longer matched, then inserts newly matched ones, notifying each change
    private void updateVisible(ArrayList<VodItem> newItems) {
        // The removal pass runs first, so inserts use indexes into a list holding only kept rows,
        // and i-- rechecks the element that shifted into slot i. Example: with visible [A,B,C] and
        // new [A,C,D], B is removed and C moves to slot 1, where it is kept.
        for (int i = 0; i < visibleItems.size(); i++) {
            VodItem oldItem = visibleItems.get(i);
            if(!newItems.contains(oldItem)) {
                visibleItems.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }

        // Insert pass: each missing item goes in at its index in newItems. Continuing the example,
        // A and C are present and D is added at 2, giving [A,C,D] with one removal and one insert
        // notified.
        for (int i = 0; i < newItems.size(); i++) {
            VodItem vod = newItems.get(i);
            if(!visibleItems.contains(vod)) {
                visibleItems.add(i, vod);
                notifyItemInserted(i);
            }
        }
    }
}
