/*
 * A timed capture sample, which CaptureFilter mode 8 drops once it lies more than 5 s from the
 * reference time.
 */
package app.overlay;

public final class TimedSample {
    /** Time of the sample, in ms. */
    public long timestampMs;
}
