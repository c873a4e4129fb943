/*
 * Mutable holder of four millisecond values, all zero until assigned.
 */
package app.overlay;

public final class PhaseTimes {
    public long firstMs;
    public long lastMs;
    public long peakMs;
    public long totalMs;
}
