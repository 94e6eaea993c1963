/*
 * Shows downloaded items in a list and reports row taps, long presses and delete-button taps to a
 * listener supplied by the caller. Each row shows a thumbnail loaded from a URL, the name, an
 * optional date and time line and an expiry text. The adapter works on the list passed in rather
 * than a copy. addDownload, removeItem and clearItems change that list and then notify the view,
 * so positions stay in step.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {

    /**
     * Every callback receives the adapter position, the list type given to the adapter and the
     * row's thumbnail view.
     */
    public interface DownloadActionListener {
        void onItemClick(int i, int viewType, ImageView imageView);

        void onItemLongClick(int i, int viewType, ImageView imageView);

        void onDeleteClick(int i, int viewType, ImageView imageView);
    }

    public static class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageLoaderImageView thumbnailView;
        TextView titleView;
        TextView descriptionView;
        TextView expiryView;
        View deleteButton;

        DownloadActionListener listener;

        /**
         * Holds the adapter's listType, not the RecyclerView view type, because onCreateViewHolder
         * passes listType here.
         */
        int viewType;

        DownloadViewHolder(View itemView, int viewType, DownloadActionListener listener) {
            super(itemView);

            this.viewType = viewType;

            thumbnailView = (ImageLoaderImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.textViewName);
            descriptionView = (TextView) itemView.findViewById(R.id.textViewDescription);
            expiryView = (TextView) itemView.findViewById(R.id.textViewExpiry);
            deleteButton = itemView.findViewById(R.id.buttonDelete);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // The delete button shares this listener, and onClick tells it apart from the row by
            // view id.
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.buttonDelete) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row's data
                // is changing, and that value is passed on as it is.
                listener.onDeleteClick(getAdapterPosition(), viewType, thumbnailView);
            } else {
                listener.onItemClick(getAdapterPosition(), viewType, thumbnailView);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition(), viewType, thumbnailView);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    }

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<DownloadItem> downloads;
    private int listType;
    private DownloadActionListener listener;

    public DownloadsAdapter(Context context, int listType, ArrayList<DownloadItem> downloads, DownloadActionListener listener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.downloads = downloads;
        this.listType = listType;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadItem downloadItem = downloads.get(position);

        holder.thumbnailView.setImageUrl(downloadItem.imageUrl);
        holder.titleView.setText(downloadItem.name);

        // Type 0 hides the description. Other types show the metadata date and time joined by ' |
        // ', so values D and T give 'D | T'.
        if (downloadItem.type == 0)
            holder.descriptionView.setVisibility(View.GONE);
        else
            holder.descriptionView.setText((String) downloadItem.metadata.get("metaKeyVodDate") + " | " + (String) downloadItem.metadata.get("metaKeyVodTime"));

        // Expiry is the start plus the duration, formatted by NetworkUtils and placed into the
        // expires_in_format string.
        holder.expiryView.setText(context.getString(R.string.expires_in_format, NetworkUtils.formatExpiry(downloadItem.expiryStart + downloadItem.expiryDuration)));
    }

    public DownloadItem getItem(int position) {
        return downloads.get(position);
    }

    public void addDownload(DownloadItem downloadItem) {
        // New downloads go to the top. The list is changed before the notify so that the view
        // reads the new size.
        downloads.add(0, downloadItem);

        notifyItemInserted(0);
    }

    public void removeItem(int position) {
        // position must be valid in the list. The removal happens before notifyItemRemoved for the
        // same reason as in addDownload.
        downloads.remove(position);

        notifyItemRemoved(position);
    }

    public void clearItems() {
        downloads.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadViewHolder(inflater.inflate(R.layout.item_downloads_downloaded, parent, false), listType, listener);
    }

}
