/*
 * Mutable holder for a score, a duration in milliseconds and an enabled flag.
 */
package app.overlay;

public final class MeasureRecord {
    public double score;
    public long durationMs;
    public boolean enabled;
}
