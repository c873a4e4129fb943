/*
 * Immutable record of a timestamp, an Endpoint source and a duration in milliseconds.
 */
package app.overlay;

public final class PendingDamageFlush {
    public final long timestampMs;
    public final Endpoint source;
    public final long durationMs;

    public PendingDamageFlush(long timestampMs, Endpoint source, long durationMs) {
        this.timestampMs = timestampMs;
        this.source = source;
        this.durationMs = durationMs;
    }
}
