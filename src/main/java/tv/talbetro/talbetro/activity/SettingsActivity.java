package tv.talbetro.talbetro.activity;

import android.os.Bundle;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.SettingsFragment;
import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Hosts the settings, which the "go to settings" dialogs and the Wi-Fi-off notification open, under
 * a toolbar with an up button. The session, download and search callbacks are left empty.
 */
public class SettingsActivity extends BaseSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setupToolbar(true);
        setTitle(R.string.label_settings);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    @Override
    protected void onStateChanged(int mode) {
    }

    @Override
    protected void onSessionValid(long requestCode) {
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }
}
