/*
 * Immutable triple holding an Endpoint source, a BattleSummary and a timestamp in milliseconds.
 */
package app.overlay;

public final class TimedPair {
    public final Endpoint source;
    public final BattleSummary detail;
    public final long timestampMs;

    public TimedPair(Endpoint source, BattleSummary detail, long timestampMs) {
        this.source = source;
        this.detail = detail;
        this.timestampMs = timestampMs;
    }
}
