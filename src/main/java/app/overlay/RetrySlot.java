/*
 * Immutable attempt count and deadline; note that the constructor takes attempts first, then the
 * deadline.
 */
package app.overlay;

public final class RetrySlot {
    public final long deadlineMs;
    public final int attempts;

    public RetrySlot(int attempts, long deadlineMs) {
        this.deadlineMs = deadlineMs;
        this.attempts = attempts;
    }
}
