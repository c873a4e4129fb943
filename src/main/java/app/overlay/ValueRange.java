/*
 * Immutable pair of start and end values, stored without validation.
 */
package app.overlay;

public final class ValueRange {
    public final long start;
    public final long end;

    public ValueRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
