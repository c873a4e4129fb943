/*
 * Base of ThemedContextWrapper: an object that wraps another of its own kind, which it keeps as
 * its base.
 */
package app.util;

public class ComparisonUtils {
    /** The wrapped object. */
    public final ComparisonUtils base;

    /**
     * An object wrapping base.
     */
    public ComparisonUtils(ComparisonUtils base) {
        this.base = base;
    }
}
