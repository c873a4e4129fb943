/*
 * Text view that takes its typeface from outside, as app.event.PostedJob's default kind hands it
 * one.
 */
package widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class ChunkHeader extends TextView {

    /**
     * A header in context, with the default typeface.
     */
    public ChunkHeader(Context context) {
        super(context);
    }

    /**
     * Draws the text in typeface from now on.
     */
    public void applyTypeface(Typeface typeface) {
        setTypeface(typeface);
    }
}
