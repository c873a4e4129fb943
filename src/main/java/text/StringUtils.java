/*
 * The empty test on text used across the app, with the same meaning as Kotlin's
 * CharSequence.isEmpty.
 */
package text;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the text has no characters at all; " " is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text.length() == 0;
    }
}
