package tv.talbetro.talbetro.activity;

import android.os.Bundle;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.DownloadsFragment;
import tv.talbetro.talbetro.fragment.SettingsFragment;
import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Hosts the downloads list, which the download notifications open, or for {@link SettingsActivity}
 * the settings, under a toolbar with an up button. The session, download and search callbacks are
 * left empty.
 */
public class DownloadsActivity extends BaseSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setupToolbar(true);
        // SettingsActivity reuses this onCreate, so its type alone picks the title and the hosted
        // fragment.
        boolean settings = this instanceof SettingsActivity;
        setTitle(settings ? R.string.label_settings : R.string.label_my_downloads);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, settings ? new SettingsFragment() : new DownloadsFragment()).commit();
        }
    }

    /**
     * This screen has nothing of its own to refresh when a download, the state or the session
     * changes.
     */
    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    @Override
    protected void onStateChanged(int mode) {
    }

    @Override
    protected void onSessionValid(long requestCode) {
    }

    /**
     * Returning false lets the search view carry out its default action.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }
}
