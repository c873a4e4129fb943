/*
 * Mutable holder of three millisecond values and a count, all starting at zero.
 */
package app.overlay;

public final class SpanCounters {
    public long startMs;
    public long lastMs;
    public long totalMs;
    public int count;
}
