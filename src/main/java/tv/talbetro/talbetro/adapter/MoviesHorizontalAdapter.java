/*
 * Shows movies in a horizontal list with thumbnail, name and genre, and reports taps with the
 * adapter position and the thumbnail view. Positions map straight onto the list passed in, which
 * is held by reference and is not filtered here. Transition names use only the movie id, and
 * getTransitionName rebuilds the same name.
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

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

public class MoviesHorizontalAdapter extends RecyclerView.Adapter<MoviesHorizontalAdapter.MovieHorizontalViewHolder> {

    public interface MovieHorizontalClickListener {
        void onMovieClick(int position, View thumbnailView);
    }

    static class MovieHorizontalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageLoaderImageView thumbnailView;
        TextView nameView;
        TextView genreView;

        MovieHorizontalClickListener listener;

        MovieHorizontalViewHolder(View itemView, MovieHorizontalClickListener listener) {
            super(itemView);

            thumbnailView = (ImageLoaderImageView) itemView.findViewById(R.id.imageView);
            nameView = ((TextView) itemView.findViewById(R.id.textViewMovieName));
            genreView = ((TextView) itemView.findViewById(R.id.textViewGenre));

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
            // changing, and it is passed on unchanged.
            listener.onMovieClick(getAdapterPosition(), thumbnailView);
        }
    }

    private ArrayList<Movie2> movies;
    private LayoutInflater inflater;
    private MovieHorizontalClickListener listener;

    public MoviesHorizontalAdapter(Context context, ArrayList<Movie2> movies, MovieHorizontalClickListener listener) {
        this.movies = movies;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(MovieHorizontalViewHolder holder, int position) {
        Movie2 movie = movies.get(position);

        // A literal 'null' string marks a missing image, and no URL is set in that case.
        if (!movie.imageUrl.equals("null"))
            holder.thumbnailView.setImageUrl(movie.imageUrl);

        holder.nameView.setText(movie.name);
        holder.genreView.setText(movie.genre);

        // No list id is appended here, so a movie gets the same name wherever this adapter shows
        // it.
        if (Build.VERSION.SDK_INT >= 21)
            holder.thumbnailView.setTransitionName("transitionNameMovieThumbnail" + movie.id);
    }

    public Movie2 getItem(int position) {
        return movies.get(position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    @Override
    public MovieHorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MovieHorizontalViewHolder(inflater.inflate(R.layout.item_movies_horizontal_list, parent, false), listener);
    }

    /**
     * Must stay equal to the name set in onBindViewHolder. For example, id 7 gives
     * 'transitionNameMovieThumbnail7'.
     */
    public String getTransitionName(int position) {
        return "transitionNameMovieThumbnail" + movies.get(position).id;
    }

}
