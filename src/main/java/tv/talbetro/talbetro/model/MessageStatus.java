package tv.talbetro.talbetro.model;

/**
 * A message id with the status still to be reported to the server.
 */
public class MessageStatus {

    /**
     * Both values are stored as given.
     */
    public long id;
    public int status;

    public MessageStatus(long id, int status) {
        this.id = id;
        this.status = status;
    }
}
