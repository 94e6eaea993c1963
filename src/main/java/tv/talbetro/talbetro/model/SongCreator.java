/*
 * Rebuilds Song objects from a Parcel through their Parcel constructor and allocates typed arrays
 * for unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SongCreator implements Parcelable.Creator<Song> {
    @Override
    public Song createFromParcel(Parcel parcel) {
        return new Song(parcel);
    }

    @Override
    public Song[] newArray(int size) {
        return new Song[size];
    }
}
