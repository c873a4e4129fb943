/*
 * Final subclass whose only behavior is passing a Context to its superclass constructor.
 */
package app.ui.theme;

import android.content.Context;
import android.content.ContextWrapper;

public final class ThemedContextWrapper extends ContextWrapper {
    public ThemedContextWrapper(Context base) {
        super(base);
    }
}
