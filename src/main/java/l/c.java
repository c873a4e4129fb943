/*
 * Compares two values that may be null, with the same meaning as Kotlin's compareValues: null
 * sorts before any other value, and two non-null values compare by their natural order.
 */
package l;

import kotlin.comparisons.ComparisonsKt;

public final class c {

    private c() {
    }

    /**
     * Negative, zero or positive as first sorts before, with or after second; boxed ints, longs
     * and booleans compare by value.
     */
    public static int i(Comparable first, Comparable second) {
        return ComparisonsKt.compareValues(first, second);
    }
}
