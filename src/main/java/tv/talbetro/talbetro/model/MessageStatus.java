package tv.talbetro.talbetro.model;

/**
 * The MessageStatus class to hold data with variables such as time and percent.
 */
public class MessageStatus {

    /**
     * Both values are stored as given; no range is enforced on percent.
     */
    public long timeMillis;
    public int percent;

    public MessageStatus(long timeMillis, int percent) {
        this.timeMillis = timeMillis;
        this.percent = percent;
    }
}
