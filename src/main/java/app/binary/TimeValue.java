/*
 * Holds one millisecond value; the two-argument constructor stores the value as given.
 */
package app.binary;

public final class TimeValue {
    public final long millis;

    public TimeValue(long value, String unit) {
        this.millis = value;
    }

    public TimeValue(long aMillis) {
        this.millis = aMillis;
    }
}
