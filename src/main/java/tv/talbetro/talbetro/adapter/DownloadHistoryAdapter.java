/*
 * Binds a list of download history entries to rows that show a status, the title with its file
 * format, a subtitle and a device. The status text is coloured by matching its exact string
 * against four known values. Rows are inflated once per view holder and re-bound by position from
 * the list passed to the constructor, which is held by reference and not copied.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.DownloadHistoryItem;

public class DownloadHistoryAdapter extends RecyclerView.Adapter<DownloadHistoryAdapter.DownloadHistoryViewHolder> {

    /**
     * Caches the four text views of one row so that binding does not look them up again.
     */
    static class DownloadHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView statusView;
        TextView titleView;
        TextView subtitleView;
        TextView deviceView;

        public DownloadHistoryViewHolder(View itemView) {
            super(itemView);

            statusView = (TextView) itemView.findViewById(R.id.textViewStatus);
            titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.textViewSubtitle);
            deviceView = (TextView) itemView.findViewById(R.id.textViewDevice);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<DownloadHistoryItem> downloads;

    public DownloadHistoryAdapter(Context context, ArrayList<DownloadHistoryItem> downloads) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.downloads = downloads;
    }

    @Override
    public void onBindViewHolder(DownloadHistoryViewHolder holder, int position) {
        DownloadHistoryItem downloadHistoryItem = downloads.get(position);

        // This is a case-sensitive match on the status string. Any other value hits no case and
        // leaves the colour set by the previous bind of this row.
        switch (downloadHistoryItem.status) {
            case "Completed":
                holder.statusView.setTextColor(Color.parseColor("#54e632"));
                break;
            case "Pending":
                holder.statusView.setTextColor(Color.parseColor("#d2d2d2"));
                break;
            case "Canceled":
                holder.statusView.setTextColor(Color.parseColor("#eeaf34"));
                break;
            case "Deleted":
                holder.statusView.setTextColor(Color.parseColor("#ee2626"));
                break;
        }

        holder.statusView.setText(downloadHistoryItem.status);
        // The format is upper-cased with the default locale, so 'mp4' shows as 'MP4', and is
        // passed with the title into the format string resource.
        holder.titleView.setText(context.getString(R.string.download_history_title_format, downloadHistoryItem.title, downloadHistoryItem.format.toUpperCase(Locale.getDefault())));
        holder.subtitleView.setText(downloadHistoryItem.subtitle);
        holder.deviceView.setText(downloadHistoryItem.device);
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @Override
    public DownloadHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadHistoryViewHolder(inflater.inflate(R.layout.item_download_history, parent, false));
    }
}
