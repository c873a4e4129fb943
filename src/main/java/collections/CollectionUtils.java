/*
 * Sizes used to pre-size new lists and maps built from another collection.
 */
package collections;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The element count when elements is a Collection, otherwise 10.
     */
    public static int sizeOf(Iterable<?> elements) {
        return CollectionsKt.collectionSizeOrDefault(elements, 10);
    }
}
