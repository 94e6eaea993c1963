// Stands in for Play services' ConnectionResult (its codes).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
