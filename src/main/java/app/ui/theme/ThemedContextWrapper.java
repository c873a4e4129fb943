/*
 * Final subclass whose only behavior is passing a ComparisonUtils to its superclass constructor.
 */
package app.ui.theme;

import app.util.ComparisonUtils;

public final class ThemedContextWrapper extends ComparisonUtils {
    public ThemedContextWrapper(ComparisonUtils base) {
        super(base);
    }
}
