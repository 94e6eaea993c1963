/*
 * Reading the fields is left to the ParcelableState constructor, so its read order must match how
 * the state was written.
 */
package tv.talbetro.talbetro.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for StorageUtils.ParcelableState, building each one from a Parcel.
 */
final class ParcelableDataCreator implements Parcelable.Creator<StorageUtils.ParcelableState> {
    @Override
    public StorageUtils.ParcelableState createFromParcel(Parcel parcel) {
        return new StorageUtils.ParcelableState(parcel);
    }

    @Override
    public StorageUtils.ParcelableState[] newArray(int x) {
        // Every slot starts as null.
        return new StorageUtils.ParcelableState[x];
    }
}
