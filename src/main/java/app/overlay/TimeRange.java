/*
 * Immutable start and end pair in milliseconds; no ordering between them is enforced.
 */
package app.overlay;

public final class TimeRange {
    public final long startMs;
    public final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
