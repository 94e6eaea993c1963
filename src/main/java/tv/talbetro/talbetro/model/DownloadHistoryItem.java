/*
 * Holds one download-history row as public fields and moves it through a Parcel.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the account's download history. status is "Completed", "Pending", "Canceled" or
 * "Deleted".
 */
public class DownloadHistoryItem implements Parcelable {
    public long id, downloadId;
    public String title, subtitle, status, device, format;

    public static final Creator<DownloadHistoryItem> CREATOR = new Creator<DownloadHistoryItem>() {
        @Override
        public DownloadHistoryItem createFromParcel(Parcel in) {
            // Reads id, then the five strings, then downloadId last, matching both the
            // constructor's parameter order and writeToParcel. The two longs sit at opposite ends,
            // so moving either one shifts every field in between.
            return new DownloadHistoryItem(in.readLong(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readLong());
        }

        @Override
        public DownloadHistoryItem[] newArray(int size) {
            return new DownloadHistoryItem[size];
        }
    };

    /**
     * downloadId comes last here, unlike its place beside id in the field list, because the Parcel
     * read order follows this signature.
     */
    public DownloadHistoryItem(long id, String title, String subtitle, String status, String device, String format,
                               long downloadId) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
        this.device = device;
        this.format = format;
        this.downloadId = downloadId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(status);
        dest.writeString(device);
        dest.writeString(format);
        // Written last to match the final readLong in CREATOR.
        dest.writeLong(downloadId);
    }
}
