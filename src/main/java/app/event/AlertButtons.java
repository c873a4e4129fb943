/*
 * Button state of an alert dialog as ActionClickListener kind 0 reads it: the positive, negative
 * and neutral buttons with the message each one sends, the handler that gets the dismiss message
 * and the dialog it dismisses.
 */
package app.event;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public final class AlertButtons {
    /** The dialog, sent with message 1 (dismiss). */
    public Object dialog;
    /** Positive button and its message. */
    public View positiveButton;
    public Message positiveMessage;
    /** Negative button and its message. */
    public View negativeButton;
    public Message negativeMessage;
    /** Neutral button and its message. */
    public View neutralButton;
    public Message neutralMessage;
    /** Handler that receives the dismiss message. */
    public Handler handler;
}
