/*
 * One step of a data-class hashCode: adds a field's hash to the running value and multiplies the
 * sum by the multiplier, so a chain of steps gives ((acc + h1) * m + h2) * m and so on.
 */
package app.util;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Returns (acc + Integer.hashCode(value)) * multiplier.
     */
    public static int mixInt(int value, int acc, int multiplier) {
        return (acc + Integer.hashCode(value)) * multiplier;
    }

    /**
     * Returns (acc + Long.hashCode(value)) * multiplier.
     */
    public static int mixLong(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }

    /**
     * Returns (acc + value.hashCode()) * multiplier; a null value hashes to 0.
     */
    public static int mixString(int acc, int multiplier, String value) {
        return (acc + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
