/*
 * Number parsing that answers null instead of throwing, with the same meaning as Kotlin's
 * toIntOrNull and toLongOrNull.
 */
package k2;

import kotlin.text.StringsKt;

public final class n_2 {

    private n_2() {
    }

    /**
     * The decimal int in text, or null when text is not one or does not fit in an int;
     * V("42") is 42, V("4x") and V("") are null.
     */
    public static Integer V(String text) {
        return StringsKt.toIntOrNull(text);
    }

    /**
     * The long in text read in the given radix, or null when text is not one or does not fit in
     * a long; W("123", 10) is 123L.
     */
    public static Long W(String text, int radix) {
        return StringsKt.toLongOrNull(text, radix);
    }
}
