/*
 * Mutable start, end and duration values plus a count, all zero until assigned.
 */
package app.overlay;

public final class TimingRecord {
    public long startMs;
    public long endMs;
    public long durationMs;
    public int count;
}
