/*
 * Shows movies in a grid that can be narrowed by a genre-code pattern and a name search, and
 * reports taps with the shown position and the thumbnail view. The full movie list stays
 * untouched, while visibleMovies holds the subset on screen. applyFilter reshapes that subset with
 * per-item remove and insert notifications. Thumbnails get transition names built from the movie
 * id and the list id, and getTransitionName rebuilds the same string for a given position.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class MoviesGridAdapter extends RecyclerView.Adapter<MoviesGridAdapter.MovieGridViewHolder> {

    public interface MovieClickListener {
        void onMovieClick(int position, View thumbnailView);
    }

    static class MovieGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageLoaderImageView thumbnailView;
        TextView nameView;
        TextView genreView;

        MovieClickListener listener;

        MovieGridViewHolder(View itemView, MovieClickListener listener) {
            super(itemView);

            thumbnailView = (ImageLoaderImageView) itemView.findViewById(R.id.imageView);
            nameView = ((TextView) itemView.findViewById(R.id.textViewMovieName));
            genreView = ((TextView) itemView.findViewById(R.id.textViewGenre));

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMovieClick(getAdapterPosition(), thumbnailView);
        }
    }

    /**
     * Appended to each transition name, so the same movie gets different names in adapters with
     * different list ids.
     */
    private int listId;
    private ArrayList<Movie2> movies;
    private LayoutInflater inflater;
    private MovieClickListener listener;

    // Stores visible filtered data in this.
    // This should be used to get Movie objects
    // based on getAdapterPosition() values.
    private ArrayList<Movie2> visibleMovies;

    public MoviesGridAdapter(Context context, int listId, ArrayList<Movie2> movies, MovieClickListener listener) {
        this.listId = listId;
        this.movies = movies;
        this.listener = listener;

        inflater = LayoutInflater.from(context);

        visibleMovies = new ArrayList<>();
        // Every movie is shown at first. This list is a separate copy, so filtering never changes
        // the caller's list.
        visibleMovies.addAll(movies);
    }

    @Override
    public void onBindViewHolder(MovieGridViewHolder holder, int position) {
        Movie2 movie = visibleMovies.get(position);

        // The literal text 'null' means no image, and the thumbnail is then left as the recycled
        // view had it.
        if (!movie.imageUrl.equals("null"))
            holder.thumbnailView.setImageUrl(movie.imageUrl);

        holder.nameView.setText(movie.name);
        holder.genreView.setText(movie.genre);

        // setTransitionName exists from API 21 on. For example, movie id 12 in list 3 gives
        // 'transitionNameMovieThumbnail123'.
        if (Build.VERSION.SDK_INT >= 21)
            holder.thumbnailView.setTransitionName("transitionNameMovieThumbnail" + movie.id + listId);
    }

    public Movie2 getItem(int position) {
        return visibleMovies.get(position);
    }

    @Override
    public int getItemCount() {
        return visibleMovies.size();
    }

    @Override
    public MovieGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MovieGridViewHolder(inflater.inflate(R.layout.item_movies_grid, parent, false), listener);
    }

    /**
     * genre is a regular expression that must match the whole genreCode, as String.matches
     * requires, so '.*' keeps every genre. title is checked with contains against the lower-cased
     * name but is not lower-cased itself, so a title with upper-case letters matches nothing. A
     * null or empty title skips the name check.
     */
    public void filterMovies(String title, String genre) {
        ArrayList<Movie2> filteredMovies = new ArrayList<>();

        if (title == null || title.isEmpty()) {
            for (Movie2 movie : movies) {
                if (movie.genreCode.matches(genre))
                    filteredMovies.add(movie);
            }
        } else {
            for (Movie2 movie : movies) {
                if (movie.genreCode.matches(genre)) {
                    if (movie.name.toLowerCase(Locale.getDefault()).contains(title))
                        filteredMovies.add(movie);
                }
            }
        }

        applyFilter(filteredMovies);
    }

    /**
     * The first pass drops shown movies that are not in the filtered list, stepping i back after
     * each removal so the movie that slid into slot i is checked. The second pass inserts each
     * missing movie at its filtered index. Both lists follow the order of movies, so the shown
     * list keeps that order. Membership uses Movie2 equality through contains.
     */
    private void applyFilter(ArrayList<Movie2> filteredMovies) {
        for (int i = 0; i < visibleMovies.size(); i++) {
            if (!filteredMovies.contains(visibleMovies.get(i))) {
                visibleMovies.remove(i);

                notifyItemRemoved(i);

                i--;
            }
        }

        for (int i = 0; i < filteredMovies.size(); i++) {
            Movie2 movie = filteredMovies.get(i);

            if (!visibleMovies.contains(movie)) {
                visibleMovies.add(i, movie);

                notifyItemInserted(i);
            }
        }
    }

    /**
     * Builds the same string that onBindViewHolder sets on the thumbnail of the movie at this
     * shown position.
     */
    public String getTransitionName(int position) {
        return "transitionNameMovieThumbnail" + visibleMovies.get(position).id + listId;
    }

}
