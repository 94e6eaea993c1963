/*
 * Rebuilds Message2 objects from a Parcel through their Parcel constructor and allocates typed
 * arrays for Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class Message2Creator implements Parcelable.Creator<Message2>
{
    @Override
    public Message2 createFromParcel(Parcel parcel)
    {
        return new Message2(parcel);
    }

    @Override
    public Message2[] newArray(int size)
    {
        return new Message2[size];
    }
}
