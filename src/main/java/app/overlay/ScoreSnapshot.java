/*
 * Immutable timestamp, ratio and raw Collection; the collection is kept by reference, not copied.
 */
package app.overlay;

import java.util.Collection;

public final class ScoreSnapshot {
    public final long timestampMs;
    public final double ratio;
    public final Collection entries;

    public ScoreSnapshot(long timestampMs, Collection entries, double ratio) {
        this.timestampMs = timestampMs;
        this.ratio = ratio;
        this.entries = entries;
    }
}
