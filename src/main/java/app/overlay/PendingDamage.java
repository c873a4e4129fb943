/*
 * Immutable pair holding an Endpoint source and a timestamp in milliseconds.
 */
package app.overlay;

public final class PendingDamage {
    public final Endpoint source;
    public final long timestampMs;

    public PendingDamage(Endpoint source, long timestampMs) {
        this.source = source;
        this.timestampMs = timestampMs;
    }
}
