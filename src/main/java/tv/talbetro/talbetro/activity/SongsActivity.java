/*
 * Hosts one SongsFragment in layoutContent and serves as its host, holding the playing flag, cast
 * position and Player that the fragment reads and sets. The first song comes from intent extras
 * only on first creation, and after recreation the fragment manager restores the fragment. Songs
 * picked in the pager go to the current fragment, guarded by a transitioning flag that onStart
 * clears, and onStop releases the player.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.fragment.SongsFragment;
import tv.talbetro.talbetro.fragment.SongsPagerFragment;
import tv.talbetro.talbetro.player.Player;

/**
 * Activity that shows songs along with player
 */
public class SongsActivity extends BaseSessionActivity implements SongsPagerFragment.OnSongSelectedListener,
		SongsFragment.PlayerHost {

	/**
	 * Starts true, setCastPlaying overwrites it, and isPlaying reports it back.
	 */
	private boolean playing = true;

	private int position = 0;

	/**
	 * Set by the fragment through setPlayer, then released and nulled in onStop, so it stays null
	 * after a stop until it is set again.
	 */
	private Player player;

	/**
	 * Blocks further song selections while one is in progress, and it is reset by onStart or
	 * setTransitioning.
	 */
	private boolean transitioning = false;

	/**
	 * Load initial song
	 *
	 * @param savedInstanceState Bundle state
	 */
	private void showInitialSong(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// On recreation the restored fragment is kept, so no second one is added.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			// The id defaults to -1 here, but the transition name below falls back to 0, so a
			// missing id gives "transitionNameSongThumbnail0".
			final int songId = intent.getIntExtra("extraInitialSongId", -1);
			final int seekTime = intent.getIntExtra("extraSeekTime", 0);
			final String imageUrl = intent.getStringExtra("extraImageUrl");
			final SongsFragment fragment = SongsFragment
					.newInstance(songId, seekTime, imageUrl,
							"transitionNameSongThumbnail" + intent.getIntExtra("extraInitialSongId", 0));

			replaceFragment(fragment);
		}
	}

	public void setTransitioning(boolean transitioning) {
		this.transitioning = transitioning;
	}

	@Override
	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * Returns the current player, which is null before setPlayer is called or after onStop.
	 */
	public Player createRetryPolicy() {
		return player;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final SongsFragment fragment = (SongsFragment) fragmentManager.findFragmentById(R.id.layoutContent);

		if (fragment != null) {
			// The activity only goes back when createRetryPolicy returns false. When it returns
			// true, or when no fragment is in layoutContent, the press does nothing.
			if (!fragment.createRetryPolicy()) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and up, the enter transition stays paused until
			// startPostponedEnterTransition is called.
			postponeEnterTransition();
		}

		setContentView(R.layout.activity_songs);

		showInitialSong(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDownloadUpdate(DownloadItem item) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSessionValid(long sessionExpired) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh start clears any selection lock left over from before the stop.
		transitioning = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStateChanged(int resId) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (player != null) {
			player.release();
		}

		player = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	private void replaceFragment(Fragment fragment) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(R.id.layoutContent, fragment).commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSongSelected(Song song, View imageView) {
		// A selection that arrives while one is still transitioning is dropped. The flag is set
		// before the lookup, so it stays set even when no fragment is found.
		if (!transitioning) {
			transitioning = true;

			final FragmentManager fragmentManager = getSupportFragmentManager();
			final SongsFragment fragment = (SongsFragment) fragmentManager.findFragmentById(R.id.layoutContent);

			if (fragment != null) {
				fragment.playSong(song, imageView);
			}
		}
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCastPlaying(boolean castPlaying) {
		this.playing = castPlaying;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCastPosition() {
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCastPosition(int position) {
		this.position = position;
	}

}
