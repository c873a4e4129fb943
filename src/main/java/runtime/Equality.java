/*
 * Null-safe equality for the app's equals methods and lookups: two values match when both are
 * null or when the first one's equals accepts the second. Also reports a lateinit-style field that
 * was read before it was set.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

public final class Equality {

    private Equality() {
    }

    /**
     * True when both are null, or when first is not null and first.equals(second); so
     * areEqual(null, null) is true and areEqual(null, "a") is false.
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Always throws, naming the property that was read before it was initialized.
     */
    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
