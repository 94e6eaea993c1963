/*
 * Dialog button handler that asks for external-storage write permission through the fragment with
 * request code 5, so the fragment's permission-result callback receives that code.
 */
package tv.talbetro.talbetro.fragment;

import android.Manifest;
import android.content.DialogInterface;

class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    StoragePermissionClickListener(SettingsFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
    }
}
