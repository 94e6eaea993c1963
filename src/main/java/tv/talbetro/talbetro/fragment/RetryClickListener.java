/*
 * Click handler that retries fetching settings by calling the SettingsFragment's loadSettings on
 * every click.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final SettingsFragment fragment;

    RetryClickListener(SettingsFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.loadSettings();
    }
}
