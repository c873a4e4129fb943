/*
 * Builds sets and multi-key comparators, with the same meaning as Kotlin's setOf and
 * compareBy.
 */
package comparison;

import java.util.Comparator;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class ComparisonUtils {

    private ComparisonUtils() {
    }

    /**
     * A set of the elements that keeps their first-seen order and drops repeats.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    /**
     * Orders by the first selector's value, then by the next selector's on a tie, and so on; a
     * null value sorts before any other.
     */
    @SafeVarargs
    public static <T> Comparator<T> compareBy(Function1<? super T, ? extends Comparable<?>>... selectors) {
        return ComparisonsKt.compareBy(selectors);
    }
}
