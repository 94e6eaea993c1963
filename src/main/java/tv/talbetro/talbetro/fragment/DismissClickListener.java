/*
 * Click handler that makes any click on its view save the SettingsFragment's settings through
 * saveSettings.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final SettingsFragment fragment;

    DismissClickListener(SettingsFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.saveSettings();
    }
}
