/*
 * Hosts a DocumentaryFragment in R.id.layoutContent and keeps the playback state that the fragment
 * reads and writes through the PlaybackHost methods: the playing flag, the seek position and the
 * current Player. The fragment is built once from the launching intent's documentary id, seek time
 * and image URL. The screen is kept on, and from Lollipop up the enter transition is postponed.
 * Pager clicks are forwarded to the fragment once, until clickHandled is reset by onStart or
 * setClickHandled, and onStop releases the Player.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.DocumentaryFragment;
import tv.talbetro.talbetro.fragment.DocumentaryPagerFragment;
import tv.talbetro.talbetro.model.Documentary;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.player.Player;

public class DocumentaryActivity extends BaseSessionActivity implements DocumentaryFragment.PlaybackHost,
        DocumentaryPagerFragment.DocumentaryClickListener {

    /**
     * Starts true, so isPlaying reports playback before any setCastingMode call.
     */
    private boolean playing = true;
    private Player player;
    private int playbackPosition = 0;
    private boolean clickHandled = false;

    private void initFromIntent(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // replacing it would reset its state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int documentaryId = intent.getIntExtra("extraInitialDocumentaryId", -1);
            String imageUrl = intent.getStringExtra("extraImageUrl");
            int seekTime = intent.getIntExtra("extraSeekTime", 0);
            // The transition name appends the id, so an extra of 42 gives
            // transitionNameDocumentaryThumbnail42; when the extra is missing, the id passed is -1
            // but the name ends in 0.
            showFragment(DocumentaryFragment.newInstance(
                    documentaryId, seekTime, imageUrl,
                    "transitionNameDocumentaryThumbnail" + intent.getIntExtra("extraInitialDocumentaryId", 0)));
        }
    }

    //region Base class method overrides

    @Override
    protected void onSessionValid(long activeId) {

    }

    @Override
    protected void onStateChanged(int state) {

    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {

    }

    //endregion

    //region Activity lifecycle methods

    @Override
    public void onBackPressed() {
        DocumentaryFragment fragment = (DocumentaryFragment) getSupportFragmentManager()
                .findFragmentById(R.id.layoutContent);
        // Back reaches the activity only when the fragment's createRetryPolicy() returns false; a
        // true result keeps the activity open.
        if (fragment != null && !fragment.createRetryPolicy()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }
        setContentView(R.layout.activity_documentary);
        initFromIntent(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen re-arms click handling, so one new pager click can be forwarded.
        clickHandled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Player is released and dropped here, so setPlayer must supply a new one after the
        // activity restarts.
        if (player != null) {
            player.release();
        }
        player = null;
    }

    //endregion

    //region Fragment management methods

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.layoutContent, fragment)
                .commit();
    }

    //endregion

    //region Playback state methods

    @Override
    public void setCastingMode(boolean playing) {
        this.playing = playing;
    }

    @Override
    public void setSystemUiFlags(int seekPosition) {
        // Stores the value that getSeekPosition later returns.
        playbackPosition = seekPosition;
    }

    @Override
    public int getSeekPosition() {
        return playbackPosition;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public Player createRetryPolicy() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    //endregion

    //region Search query methods

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    //endregion

    //region Documentary click handling methods

    @Override
    public void onDocumentaryClicked(Documentary documentary, View view) {
        // Later clicks are dropped until clickHandled is cleared, so a fast double tap starts only
        // one documentary.
        if (!clickHandled) {
            clickHandled = true;
            DocumentaryFragment fragment = (DocumentaryFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.layoutContent);
            if (fragment != null) {
                fragment.playDocumentary(documentary, view);
            }
        }
    }

    //endregion

    public void setClickHandled(boolean clickHandled) {
        this.clickHandled = clickHandled;
    }
}
