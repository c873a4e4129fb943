/*
 * Immutable decision of a kind plus delay, interval and hold times, used by BuffTracker.
 */
package app.overlay;

public final class CacheDecision {
    public final int kind;
    public final long delayMs;
    public final long intervalMs;
    public final long holdMs;

    public CacheDecision(int kind, long delayMs, long intervalMs, long holdMs) {
        this.kind = kind;
        this.delayMs = Math.max(0L, delayMs);
        // The floor of 1 means equal maxMs and minMs in BuffTracker.decide yield 1, not 0.
        this.intervalMs = Math.max(1L, intervalMs);
        this.holdMs = Math.max(0L, holdMs);
    }
}
