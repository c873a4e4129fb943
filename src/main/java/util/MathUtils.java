/*
 * Small stream and range helpers with the same meaning as Kotlin's until, closeFinally and
 * readText: a half-open int range, closing a stream after a failure without hiding that failure,
 * and reading a whole reader into a string.
 */
package util;

import java.io.Closeable;
import java.io.Reader;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * The ints from start up to but not including end; empty when end is not above start.
     */
    public static IntRange rangeOf(int start, int end) {
        return RangesKt.until(start, end);
    }

    /**
     * Closes closeable after cause was thrown; a failure of close itself is added to cause as a
     * suppressed exception, so cause stays the one the caller rethrows.
     */
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Everything left in reader, as one string; the reader is not closed.
     */
    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
