package tv.talbetro.talbetro.model;

/**
 * How many VOD items and movies the account has downloaded, and how many it may.
 */
public class DownloadCounts {
    public int vodCount, vodLimit, movieCount, movieLimit;

    /**
     * Counts and limits are stored as given; nothing here checks a count against its limit.
     */
    public DownloadCounts(int vodCount, int vodLimit, int movieCount, int movieLimit) {
        this.vodCount = vodCount;
        this.vodLimit = vodLimit;
        this.movieCount = movieCount;
        this.movieLimit = movieLimit;
    }
}
