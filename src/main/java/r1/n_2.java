/*
 * In-place removal from a list, with the same meaning as Kotlin's MutableList.removeAll(predicate).
 */
package r1;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class n_2 {

    private n_2() {
    }

    /**
     * Removes from list, in place, every element for which predicate gives true; returns whether
     * any element was removed.
     */
    public static <T> boolean G(List<T> list, Function1<? super T, Boolean> predicate) {
        return CollectionsKt.removeAll(list, predicate);
    }
}
