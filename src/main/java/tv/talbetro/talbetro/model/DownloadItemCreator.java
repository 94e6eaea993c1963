/*
 * Rebuilds DownloadItem objects from a Parcel through their Parcel constructor and allocates typed
 * arrays during Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DownloadItemCreator implements Parcelable.Creator<DownloadItem>
{
    @Override
    public DownloadItem createFromParcel(Parcel parcel)
    {
        return new DownloadItem(parcel);
    }

    @Override
    public DownloadItem[] newArray(int size)
    {
        return new DownloadItem[size];
    }
}
