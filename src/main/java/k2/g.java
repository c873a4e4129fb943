/*
 * Substring search on text, with the same meaning as Kotlin's CharSequence.contains.
 */
package k2;

import kotlin.text.StringsKt;

public final class g {

    private g() {
    }

    /**
     * True when other occurs anywhere in text, comparing letters without case when ignoreCase is
     * set; an empty other is always found.
     */
    public static boolean b0(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }
}
