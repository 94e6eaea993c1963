/*
 * Plays a movie's trailer full screen in a VideoFullScreenFragment, logging the trailer view to
 * analytics first. The activity keeps the playing flag and position that the fragment reads and
 * writes back.
 */
package tv.talbetro.talbetro.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.fragment.VideoFullScreenFragment;

/**
 * Activity that is used to display videos in full screen mode
 */
public class WatchTrailerActivity extends AppCompatActivity implements VideoFullScreenFragment.PlayerHost {
	private Movie2 movie;

	private boolean playing = true;

	/**
	 * Starts at 0 because no seek-time extra is read for trailers.
	 */
	private int position;

	/**
	 * Prepare player
	 */
	private void setupPlayer() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The "extraMovie" extra is required, because its fields are read below without a null
		// check.
		movie = getIntent().getParcelableExtra("extraMovie");

		AnalyticsEvents.logWatchMovieTrailer(this, movie.name, movie.genre, movie.language);

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The title is the movie name placed into a string format resource.
		final String name = getString(R.string.movie_trailer_name_format, movie.name);

		// Unlike the movie player, this passes the trailer URL, -1 and false where
		// WatchMovieActivity passes the video URL, 2 and true.
		final VideoFullScreenFragment fragment = VideoFullScreenFragment
				.newInstance(name, movie.trailerUrl, movie.id, -1, false, movie.imageUrl, movie.description, getIntent().getBooleanExtra("extraCastToDevice", false));

		transaction.replace(R.id.activity_watch_trailer, fragment).commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_watch_trailer);

		setupPlayer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPlaybackPosition() {
		return this.position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFullScreen(boolean fullScreen) {
		// Stores the flag that isPlaying returns.
		playing = fullScreen;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPlaybackPosition(int pos) {
		position = pos;
	}
}
