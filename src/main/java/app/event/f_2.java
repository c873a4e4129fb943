/*
 * Button state of an alert dialog as ActionClickListener kind 0 reads it: the positive, negative
 * and neutral buttons with the message each one sends, the handler that gets the dismiss message
 * and the dialog it dismisses.
 */
package app.event;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public final class f_2 {
    /** The dialog, sent with message 1 (dismiss). */
    public Object b;
    /** Positive button and its message. */
    public View i;
    public Message k;
    /** Negative button and its message. */
    public View l;
    public Message n;
    /** Neutral button and its message. */
    public View o;
    public Message q;
    /** Handler that receives the dismiss message. */
    public Handler E;
}
