/*
 * Small text checks and edits used across the app: blank and empty tests, whitespace trimming and
 * prefix removal, with the same meaning as Kotlin's string functions.
 */
package text;

import kotlin.text.StringsKt;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the text is empty or holds only whitespace; "" and " \t" are blank, " a " is not.
     */
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /**
     * True when the text has no characters at all; " " is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text.length() == 0;
    }

    /**
     * The text without leading and trailing whitespace; callers take toString() of the result.
     */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /**
     * The text without prefix when it starts with it, otherwise the text unchanged;
     * removePrefix("http_500", "http_") gives "500".
     */
    public static String removePrefix(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }
}
