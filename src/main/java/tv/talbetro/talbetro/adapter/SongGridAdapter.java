/*
 * Shows songs in a grid, with one selected song drawn in color and the rest desaturated. songs is
 * the full list, and visibleSongs is the filtered view that every position refers to. filterSongs
 * rebuilds the matches from songs, and updateVisible applies them row by row. Selection is tracked
 * by selectedId so it survives filtering; setSelectedPosition and selectById rebind the old and
 * new rows. Row clicks report the adapter position and thumbnail to a SongClickListener.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class SongGridAdapter extends RecyclerView.Adapter<SongGridAdapter.SongViewHolder> {

    private LayoutInflater inflater;
    private SongClickListener listener;
    private ArrayList<Song> songs;
    private ArrayList<Song> visibleSongs;
    private ColorMatrixColorFilter grayFilter;

    private int selectedPosition;
    /**
     * Id of the highlighted song. onBindViewHolder compares against this, not against
     * selectedPosition.
     */
    private int selectedId;
    private int mode;
    /**
     * Pixel width requested for thumbnails that are bound before their view has been measured.
     */
    private int thumbnailWidth;

    public SongGridAdapter(Context context, ArrayList<Song> songs, int selectedId, SongClickListener listener, int mode){
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
        this.selectedId = selectedId;
        this.listener = listener;
        this.mode = mode;

        visibleSongs = new ArrayList<>();
        visibleSongs.addAll(songs);

        // selectedPosition is an index into songs. If no song has selectedId, it keeps its default
        // of 0.
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if(song.id == selectedId) {
                selectedPosition = i;
                break;
            }
        }

        // Songs other than the selected one are drawn in grayscale
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(colorMatrix);

        thumbnailWidth = context.getResources().getDimensionPixelSize(R.dimen.vod_thumbnail_width);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = visibleSongs.get(position);

        // For a literal "null" string or an empty URL, no image is requested for this row.
        if(!song.thumbnailUrl.equals("null") && !song.thumbnailUrl.isEmpty()) {
            // A width of 0 means the view is not laid out yet, so the requested width comes from
            // the dimension resource instead.
            if(holder.thumbnail.getWidth() != 0)
                holder.thumbnail.setImageUrl(song.thumbnailUrl);
            else
                holder.thumbnail.setImageUrlWithOptions(song.thumbnailUrl, new ImageSize(thumbnailWidth, 0));
        }

        // A null filter shows the selected song's thumbnail in full color.
        if(song.id == selectedId){
            holder.thumbnail.setColorFilter(null);
        }else{
            holder.thumbnail.setColorFilter(grayFilter);
        }
        holder.nameView.setText(song.name);
    }

    /**
     * Searches only visible songs, so a hidden or unknown id leaves the selection unchanged.
     */
    public void selectById(int id){
        for (int i = 0; i < visibleSongs.size() ; i++) {
            Song song = visibleSongs.get(i);
            if(song.id == id){
                setSelectedPosition(i);
                break;
            }
        }
    }

    public Song getItem(int position){
        return visibleSongs.get(position);
    }

    @Override
    public int getItemCount() {
        return visibleSongs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_songs_grid, parent, false);
        return new SongViewHolder(v, listener);
    }

    static class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageLoaderImageView thumbnail;
        TextView nameView;

        SongClickListener listener;

        SongViewHolder(View v, SongClickListener listener){
            super(v);
            thumbnail = (ImageLoaderImageView)v.findViewById(R.id.imageView);
            nameView = (TextView)v.findViewById(R.id.textViewName);

            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(getAdapterPosition(), thumbnail);
        }
    }

    public interface SongClickListener {
        void onItemClick(int position, View v);
    }

    public void filterSongs(String category, String pattern){
        ArrayList<Song> newItems = new ArrayList<>();
        if(category.isEmpty()) {
            for (Song song : songs) {
                // String.matches needs the whole tag to match the regex, so a pattern like rock
                // only matches a tag equal to rock. An invalid pattern throws.
                if (song.tag.matches(pattern))
                    newItems.add(song);
            }
        }else{
            for (Song song : songs) {
                // category is tested as a substring of the lowercased name, so it matches only
                // when category itself is lowercase.
                if (song.tag.matches(pattern) && song.name.toLowerCase(Locale.getDefault()).contains(category))
                    newItems.add(song);
            }
        }

        updateVisible(newItems);
    }

    // Removes songs no longer matched, then inserts newly matched ones, notifying each change
    private void updateVisible(ArrayList<Song> newItems){

        // Same two-pass update as the list adapter. Removals go first, with i-- to recheck the
        // element that slid into slot i. Then each new song is inserted at its index in newItems.
        for (int i = 0; i < visibleSongs.size(); i++) {
            Song visibleSong = visibleSongs.get(i);
            if(!newItems.contains(visibleSong)){
                visibleSongs.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }

        for (int i = 0; i < newItems.size(); i++) {
            Song song = newItems.get(i);
            if(!visibleSongs.contains(song)){
                visibleSongs.add(i, song);
                notifyItemInserted(i);
            }
        }
    }

    public void setSelectedPosition(int position){
        // Redraws the old row, found by selectedId since filtering may move it, so it turns gray
        // again, then redraws the new one.
        for (int i = 0; i < visibleSongs.size(); i++) {
            if (visibleSongs.get(i).id == selectedId)
                notifyItemChanged(i);
        }
        selectedPosition = position;
        // selectedId is read from the visible list, so position must be a valid visible index.
        selectedId = visibleSongs.get(position).id;
        notifyItemChanged(selectedPosition);
    }
}
