package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * A message to the user, one row of "messaging". Type 1 is text, 2 an image URL and 3 a video;
 * status 0 is deleted, 3 unread and 4 read. type/contentType and content/text hold the same value.
 */
public class Message2 implements Parcelable {
    public long id;
    public int type, contentType;
    public String title;
    public String content, text;
    public long receivedTime;
    public int status;

    public static final Creator<Message2> CREATOR = new Message2Creator();

    public Message2(long id, int type, String title, String content, long receivedTime, int status) {
        this.id = id;
        this.type = this.contentType = type;
        this.title = title;
        this.content = this.text = content;
        this.receivedTime = receivedTime;
        this.status = status;
    }

    Message2(Parcel in) {
        // Reads in writeToParcel's order. On reading, content also fills text and type also fills
        // contentType.
        this(in.readLong(), in.readInt(), in.readString(), in.readString(), in.readLong(), in.readInt());
    }

    /**
     * The time received, relative to now ("5 minutes ago"), for the list.
     */
    public String getFormattedTime() {
        // The minimum resolution is one minute, so the text never shows seconds. It depends on the
        // current clock, so it is built on each call.
        return DateUtils.getRelativeTimeSpanString(receivedTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The date and time received, in the device's format.
     */
    public String getTimeText() {
        // receivedTime is milliseconds since the epoch. The text uses the default locale and time
        // zone, with a medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(receivedTime));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(receivedTime);
        dest.writeInt(status);
    }
}
