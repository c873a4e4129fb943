/*
 * Immutable timer snapshot. The constructor turns a null label into "" and raises a negative
 * duration to 0, while startTime, rate and endTime are stored unchecked.
 */
package app.binary;

public final class TimerState {
    public final String label;
    public final long startTime;
    public final float rate;
    public final long durationMs;
    public final long endTime;

    public TimerState(float rate, long startTime, long durationMs, long endTime, String label) {
        this.label = label == null ? "" : label;
        this.startTime = startTime;
        this.rate = rate;
        this.durationMs = Math.max(0, durationMs);
        this.endTime = endTime;
    }
}
