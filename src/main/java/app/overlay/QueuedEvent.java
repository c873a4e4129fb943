/*
 * A queued capture event, which CaptureFilter modes 9 and 10 drop once it is too old.
 */
package app.overlay;

public final class QueuedEvent {
    /** Time of the event, in ms. */
    public long timestampMs;
}
