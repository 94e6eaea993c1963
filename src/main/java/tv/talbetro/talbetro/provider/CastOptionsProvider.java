/*
 * Supplies the Cast framework's configuration. A media options object that names
 * ExpandedControlsActivity by its class name is built first. It is then passed, together with a
 * boolean and a fixed app id string, into the CastOptions builder.
 */
package tv.talbetro.talbetro.provider;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

import tv.talbetro.talbetro.activity.ExpandedControlsActivity;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context appContext) {
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .a(ExpandedControlsActivity.class.getName())
                .a();

        return new CastOptions.Builder()
                .a(false)
                .a(mediaOptions)
                .a("YOUR_CAST_APP_ID")
                .a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        // No extra session providers are supplied beyond the default ones.
        return null;
    }
}
