package tv.talbetro.talbetro.model;

/**
 * One row of "download_server_sync": a download state still to be reported to the server.
 */
public class DownloadItem2 {
    /** The server id of the download (also read as lcmid). */
    public long id, lcmid;
    public long downloadId;
    /** The state to report (also read as market). */
    public int type, market;

    /**
     * The argument names differ from the fields: serverId fills id and lcmid, and status fills
     * type and market.
     */
    public DownloadItem2(long serverId, long downloadId, int status) {
        this.id = this.lcmid = serverId;
        this.downloadId = downloadId;
        this.type = this.market = status;
    }
}
