package tv.talbetro.talbetro;

import android.util.Log;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSApplication;
import com.cytavex.hss.HSSParams;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;

/**
 * The app's Application: sets up the image loader and analytics, and starts the streaming SDK with
 * the licence key from the assets. A failed SDK start is recorded in initFailed.
 */
public class TalbeTroApplication extends HSSApplication implements HSSSecurityHandler {

    /**
     * True when the SDK could not start; protected streams and downloads are then refused.
     */
    public boolean initFailed;

    @Override
    public void onCreate() {
        // The image loader caches in memory and on disk, so rows and grids do not reload on scroll.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // Set up ahead of super.onCreate, so both are ready if starting the SDK calls back into
        // the app.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
        AnalyticsEvents.enableAnalytics(this);
        super.onCreate();
    }

    @Override
    public HSSParams getHSSParams() {
        // Default parameters; the download folder is applied once the SDK reports it is
        // initialized.
        return new HSSParams();
    }

    @Override
    public HSSSecurityHandler getHSSSecurityHandler() {
        return this;
    }

    /**
     * Null, so the SDK reads its key from the "application.key" asset.
     */
    @Override
    public byte[] getLicense() {
        return null;
    }

    @Override
    public void onHSSInitializeFailed(int reason) {
        Log.e("TalbeTroApplication", "HSS initialize failed: " + reason);
        // Only ever set to true here; nothing in this class clears it.
        initFailed = true;
    }

    /**
     * Restores the download folder the user chose in the settings.
     */
    @Override
    public void onHSSInitialized() {
        // Without a saved location, the SDK's own folder is kept. A saved "/storage/sdcard1" gives
        // "/storage/sdcard1/Android/data/tv.talbetro.talbetro/files/".
        String location = getSharedPreferences("tv.talbetro.talbetro.DownloadPreferences", MODE_PRIVATE).getString("downloadLocation", null);
        if (location != null) {
            HSSAgent.getInstance().getParams().forcedSaveLocation = location + "/Android/data/tv.talbetro.talbetro/files/";
        }
    }

    @Override
    public void securityEventReceived(SecurityEvent event, String message) {
        AnalyticsEvents.logError(this, "TalbeTroApplication", "SecurityEvent" + event.getType(), message);
    }
}
