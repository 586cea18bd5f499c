package app.data;

/**
 * Outcome of one pass of Quake.syncFeed over a quake feed.
 */
public class FeedResult {
    /** In single-quake mode, the quake that was saved; otherwise null. */
    public Quake quake;
    /** Root quakes inserted. */
    public int added;
    /** Rows updated. */
    public int updated;
    /** Generation time of the feed in epoch seconds, from its first header line; 0 without header. */
    public long generatedAt;
    /** Summary text for the user, set by Quake.refreshFeed. */
    public String message;

    public FeedResult(Quake quake, int added, int updated, long generatedAt) {
        this.quake = quake;
        this.added = added;
        this.updated = updated;
        this.generatedAt = generatedAt;
    }
}
