// Stands in for Play services' Cast SessionProvider (type only).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
