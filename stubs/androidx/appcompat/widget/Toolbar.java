/*
 * Stand-in for androidx.appcompat.widget.Toolbar, which Maven Central does not serve. Android's
 * own android.widget.Toolbar does all of the work: collapseActionView, which ActionClickListener
 * calls, is its member.
 */
package androidx.appcompat.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {

    /**
     * A toolbar in context.
     */
    public Toolbar(Context context) {
        super(context);
    }
}
