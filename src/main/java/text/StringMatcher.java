/*
 * Prefix matching and literal replacement on strings, with the same meaning as Kotlin's
 * startsWith and replace.
 */
package text;

import kotlin.text.StringsKt;

public final class StringMatcher {

    private StringMatcher() {
    }

    /**
     * True when text starts with prefix, comparing letters without case when ignoreCase is set.
     */
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    /**
     * Replaces every occurrence of oldValue in text with newValue, matching case exactly;
     * replace("a b c", " ", "") gives "abc".
     */
    public static String replace(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
