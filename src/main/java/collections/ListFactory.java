/*
 * Builds fixed lists from the given elements, with the same meaning as Kotlin's listOf.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListFactory {

    private ListFactory() {
    }

    /**
     * A fixed-size list of the elements in the given order.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
