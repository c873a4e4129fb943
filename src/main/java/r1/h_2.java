/*
 * Collection conversions with the same meaning as Kotlin's toSet, take and joinToString.
 */
package r1;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class h_2 {

    private h_2() {
    }

    /**
     * A set of the elements that keeps their first-seen order and drops repeats.
     */
    public static <T> Set<T> S(Iterable<? extends T> elements) {
        return CollectionsKt.toSet(elements);
    }

    /**
     * A new list of at most the first count elements; throws when count is negative.
     */
    public static <T> List<T> O(Iterable<? extends T> elements, int count) {
        return CollectionsKt.take(elements, count);
    }

    /**
     * The texts that transform gives for each element, joined with separator, with nothing before
     * or after and no limit. defaultsMask marks the parameters left at their defaults; 30 leaves
     * prefix, postfix, limit and the truncation mark at theirs.
     */
    public static <T> String K(Iterable<? extends T> elements, CharSequence separator,
            Function1<? super T, ? extends CharSequence> transform, int defaultsMask) {
        return CollectionsKt.joinToString(elements, separator, "", "", -1, "...", transform);
    }
}
