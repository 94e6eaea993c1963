/*
 * Plays either a movie or a downloaded item full screen in a VideoFullScreenFragment, with the
 * choice driven by intent extras. A movie is also logged to analytics and written to the recently
 * watched table before the fragment is added, while a download skips both. The activity keeps the
 * playing flag and playback position that the fragment reads and writes through the PlayerHost
 * methods. The position starts from the "extraSeekTime" extra, or 0 when that extra is missing.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.fragment.VideoFullScreenFragment;

/**
 * Activity that is used to display videos in full screen mode
 */
public class WatchMovieActivity extends AppCompatActivity implements VideoFullScreenFragment.PlayerHost {
	private Movie2 movie;

	private DownloadItem download;

	private boolean playing = true;

	private int position;

	/**
	 * Adds the movie to recently watched when findItemId returns -1, and otherwise updates its
	 * watch time. The same 2 is passed to both lookups and to the fragment.
	 */
	private void saveToHistory() {
		final DatabaseHelper helper = new DatabaseHelper(this);
		final SQLiteDatabase database = helper.getWritableDatabase();
		final RecentlyWatchedDao dao = new RecentlyWatchedDao(database);

		if (dao.findItemId(movie.id, 2) == -1) {
			dao.addMovie(movie);
		} else {
			dao.updateWatchTime(movie.id, 2);
		}

		// A fresh helper and database are opened for each call and closed at the end.
		database.close();
	}

	private void setupPlayer() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Intent intent = getIntent();
		movie = intent.getParcelableExtra("extraMovie");
		download = intent.getParcelableExtra("extraDownload");
		position = intent.getIntExtra("extraSeekTime", 0);

		// When the movie extra is absent, the download extra must be present, because its fields
		// are read without a check.
		if (movie != null) {
			AnalyticsEvents.logWatchMovie(this, movie.name, movie.genre, movie.language);

			saveToHistory();

			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			final VideoFullScreenFragment fragment = VideoFullScreenFragment.newInstance(movie.name, movie.videoUrl, movie.id,
					2, true, movie.imageUrl, movie.description, intent.getBooleanExtra("extraCastToDevice", false));

			transaction.replace(R.id.activity_watch_movie, fragment).commit();
		} else {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The download variant also passes the download id, and it sends an empty description.
			final VideoFullScreenFragment fragment = VideoFullScreenFragment.newInstance(download.name, download.downloadId, download.videoUrl,
					download.id,
					2, true, download.imageUrl, "", intent.getBooleanExtra("extraCastToDevice", false));

			transaction.replace(R.id.activity_watch_movie, fragment).commit();
		}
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

		setContentView(R.layout.activity_watch_movie);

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
		// The value passed here is what isPlaying returns afterwards.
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
