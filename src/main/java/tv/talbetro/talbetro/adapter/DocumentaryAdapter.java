/*
 * Shows documentaries as video rows with poster, title and description, reusing the video list's
 * view holder and passing taps straight to DocumentaryListener. filterItems rebuilds
 * visibleDocumentaries from the unchanged full list, and the positions used by binding and getItem
 * index that filtered copy. The single selectedId decides how every row is coloured, so selectById
 * redraws all rows rather than one.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Documentary;

/**
 * List of documentaries that can be filtered by title and language; the current one is drawn in
 * colour, the others in grayscale.
 */
public class DocumentaryAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    public interface DocumentaryListener {
        void onDocumentaryClick(int position, View view);
    }

    private LayoutInflater inflater;
    private DocumentaryListener listener;
    private ArrayList<Documentary> documentaries;
    private ArrayList<Documentary> visibleDocumentaries = new ArrayList<>();
    /**
     * One shared filter with saturation 0, which removes all colour from a drawable; built once in
     * the constructor and reused by every row.
     */
    private ColorMatrixColorFilter grayFilter;
    /**
     * Compared with each documentary's id while binding; an id that matches none leaves every
     * poster gray.
     */
    private int selectedId;

    public DocumentaryAdapter(Context context, ArrayList<Documentary> documentaries, int selectedId,
            DocumentaryListener listener, int tabIndex) {
        this.inflater = LayoutInflater.from(context);
        this.documentaries = documentaries;
        this.selectedId = selectedId;
        this.listener = listener;
        visibleDocumentaries.addAll(documentaries);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    @Override
    public VideoListAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoListAdapter.VideoViewHolder(inflater.inflate(R.layout.item_documentary_list, parent, false),
                listener::onDocumentaryClick);
    }

    @Override
    public void onBindViewHolder(VideoListAdapter.VideoViewHolder holder, int position) {
        Documentary documentary = visibleDocumentaries.get(position);
        holder.thumbnail.setImageUrl(documentary.posterUrl);
        // Null clears any filter a recycled holder kept from an earlier row, so the selected
        // poster is never left gray.
        holder.thumbnail.setColorFilter(documentary.id == selectedId ? null : grayFilter);
        holder.nameView.setText(documentary.title);
        holder.descriptionView.setText(documentary.description);
    }

    @Override
    public int getItemCount() {
        return visibleDocumentaries.size();
    }

    public Documentary getItem(int position) {
        return visibleDocumentaries.get(position);
    }

    /**
     * Keeps the documentaries whose language matches the languageRegex and, for a non-empty
     * query, whose title contains it ignoring case.
     */
    public void filterItems(String query, String languageRegex) {
        // An empty query keeps every title, since every string contains the empty string; only the
        // language regex filters then.
        String text = query.toLowerCase(Locale.getDefault());
        ArrayList<Documentary> filtered = new ArrayList<>();
        for (Documentary documentary : documentaries) {
            // matches requires the whole language to fit, so ".*" keeps every documentary.
            if (documentary.language.matches(languageRegex)
                    && documentary.title.toLowerCase(Locale.getDefault()).contains(text))
                filtered.add(documentary);
        }
        visibleDocumentaries.clear();
        visibleDocumentaries.addAll(filtered);
        notifyDataSetChanged();
    }

    public void selectById(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }
}
