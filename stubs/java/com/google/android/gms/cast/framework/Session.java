// Stands in for Play services' Cast Session (b is isConnected, c isConnecting).
package com.google.android.gms.cast.framework;

public abstract class Session {
    public abstract boolean b();

    public abstract boolean c();
}
