/*
 * Initial capacities for hash maps and sets that are about to receive a known number of entries.
 */
package collections;

import kotlin.collections.MapsKt;

public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * A capacity that holds count entries without rehashing: count + 1 below 3, otherwise
     * count / 0.75 + 1.
     */
    public static int capacityFor(int count) {
        return MapsKt.mapCapacity(count);
    }
}
