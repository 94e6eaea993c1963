/*
 * Rebuilds Documentary objects from a Parcel through their Parcel constructor and allocates typed
 * arrays during Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DocumentaryCreator implements Parcelable.Creator<Documentary>
{
    @Override
    public Documentary createFromParcel(Parcel parcel)
    {
        return new Documentary(parcel);
    }

    @Override
    public Documentary[] newArray(int size)
    {
        return new Documentary[size];
    }
}
