/*
 * A cached capture entry, which CaptureFilter mode 3 counts as stale 180 s after its last update.
 */
package app.overlay;

public final class CachedEntry {
    /** Time of the last update, in ms. */
    public long updatedAtMs;
}
