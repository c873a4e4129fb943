/*
 * Suffix matching and case-insensitive equality on strings, with the same meaning as Kotlin's
 * endsWith and equals(other, ignoreCase = true).
 */
package k2;

import kotlin.text.StringsKt;

public final class o_2 {

    private o_2() {
    }

    /**
     * True when text ends with suffix, comparing letters without case when ignoreCase is set;
     * X("A.JSON", ".json", true) is true.
     */
    public static boolean X(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    /**
     * True when both are null or both hold the same letters ignoring case; Y("Boss", "boss") is
     * true.
     */
    public static boolean Y(String first, String second) {
        return StringsKt.equals(first, second, true);
    }
}
