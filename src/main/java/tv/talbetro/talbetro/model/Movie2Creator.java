/*
 * Rebuilds Movie2 objects from a Parcel through their Parcel constructor and allocates typed
 * arrays for unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class Movie2Creator implements Parcelable.Creator<Movie2> {
    @Override
    public Movie2 createFromParcel(Parcel parcel) {
        return new Movie2(parcel);
    }

    @Override
    public Movie2[] newArray(int size) {
        return new Movie2[size];
    }
}
