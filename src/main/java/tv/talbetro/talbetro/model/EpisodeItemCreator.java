/*
 * Rebuilds EpisodeItem objects from a Parcel through their Parcel constructor and allocates typed
 * arrays during Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class EpisodeItemCreator implements Parcelable.Creator<EpisodeItem>
{
    @Override
    public EpisodeItem createFromParcel(Parcel parcel)
    {
        return new EpisodeItem(parcel);
    }

    @Override
    public EpisodeItem[] newArray(int size)
    {
        return new EpisodeItem[size];
    }
}
