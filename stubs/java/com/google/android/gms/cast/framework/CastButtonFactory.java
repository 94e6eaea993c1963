// Stands in for Play services' CastButtonFactory: with no Cast device found, the button offers no route.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {
    /** Ties the button to the Cast context (made here if it is not yet). */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        CastContext.getSharedInstance(context);
    }
}
