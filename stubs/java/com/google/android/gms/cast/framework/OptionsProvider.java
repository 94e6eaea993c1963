// Stands in for Play services' Cast OptionsProvider.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context appContext);

    List<SessionProvider> getAdditionalSessionProviders(Context appContext);
}
