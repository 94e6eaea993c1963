package tv.talbetro.talbetro.activity;

/**
 * Hosts the settings, which the "go to settings" dialogs and the Wi-Fi-off notification open, under
 * a toolbar with an up button.
 */
public class SettingsActivity extends DownloadsActivity {
}
