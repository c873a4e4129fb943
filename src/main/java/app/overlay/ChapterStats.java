/*
 * Mutable timing row read by BuffTracker.decide. The constructor assigns nothing, so every number
 * starts at zero and both strings start empty.
 */
package app.overlay;

public final class ChapterStats {
    public long firstSeenMs;
    public long lastSeenMs;
    public String sessionLabel = "";
    public String note = "";
    public long startMs;
    public long endMs;
    public long lastSyncMs;
    public long minMs;
    public long maxMs;
    public long sumMs;
    public long updatedMs;
    public long dropCount;

    public ChapterStats(long timeoutMs) {}
}
