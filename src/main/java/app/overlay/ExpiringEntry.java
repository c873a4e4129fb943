/*
 * A capture entry with an expiry time, which CaptureFilter mode 14 selects once that time has
 * passed.
 */
package app.overlay;

public final class ExpiringEntry {
    /** Time after which the entry has expired, in ms. */
    public long expiresAtMs;
}
