/*
 * Array copies, searches and conversions with the same meaning as Kotlin's array functions.
 */
package collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A copy of bytes from index from up to, but not including, index to; throws when the range
     * does not fit the array.
     */
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return ArraysKt.copyOfRange(bytes, from, to);
    }

    /**
     * The texts that transform gives for each byte, joined with no separator; with the byte-to-hex
     * formatter {0x0A, -1} gives "0AFF".
     */
    public static String joinToString(byte[] bytes, Function1 transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }

    /**
     * A new list of the ints in array order.
     */
    public static List<Integer> toList(int[] values) {
        return ArraysKt.toList(values);
    }

    /**
     * The index of the first element equal to value (null matching null), or -1 when none is.
     */
    public static <T> int indexOf(T[] array, T value) {
        return ArraysKt.indexOf(array, value);
    }
}
