// Stands in for Play services' Cast MediaStatus (type only: no receiver ever reports one).
package com.google.android.gms.cast;

public final class MediaStatus {
}
