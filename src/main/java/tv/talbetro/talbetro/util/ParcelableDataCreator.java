package tv.talbetro.talbetro.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for ParcelableData.ParcelableState, building each one from a Parcel.
 */
final class ParcelableDataCreator implements Parcelable.Creator<ParcelableData.ParcelableState> {
    @Override
    public ParcelableData.ParcelableState createFromParcel(Parcel parcel) {
        return new ParcelableData.ParcelableState(parcel);
    }

    @Override
    public ParcelableData.ParcelableState[] newArray(int x) {
        return new ParcelableData.ParcelableState[x];
    }
}
