/*
 * List reads and copies with the same meaning as Kotlin's collection functions: sorting into a
 * new list, the first element, a bounds-safe get and a plain copy.
 */
package collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list of the elements sorted by comparator; the source is left as it is, and equal
     * elements keep their order.
     */
    public static <T> List<T> sortedWith(Iterable<? extends T> elements, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(elements, comparator);
    }

    /**
     * The first element; throws NoSuchElementException when the list is empty.
     */
    public static <T> T first(List<? extends T> list) {
        return CollectionsKt.first(list);
    }

    /**
     * The element at index, or null when index is negative or past the end.
     */
    public static <T> T getOrNull(List<? extends T> list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    /**
     * A new list holding the elements in iteration order.
     */
    public static <T> List<T> toList(Iterable<? extends T> elements) {
        return CollectionsKt.toList(elements);
    }
}
