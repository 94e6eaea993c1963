// Stands in for Play services' CastContext: takes its options from the manifest's OptionsProvider; finds no device.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
    static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    /** Made once, from the OptionsProvider class named in the application's meta-data. */
    public static CastContext getSharedInstance(Context context) {
        // Unlike Play services, this skips the main-thread check.
        if (instance == null) {
            Context app = context.getApplicationContext();
            try {
                Bundle meta = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String name = meta == null ? null : meta.getString(OPTIONS_PROVIDER_KEY);
                if (name == null) {
                    throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
                }
                ((OptionsProvider) Class.forName(name).newInstance()).getCastOptions(app);
                instance = new CastContext();
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
