/*
 * Settings of one dialog, filled in by the caller through ClusterResult.params before show. It
 * holds the title, message, custom view, list items with their listener and checked position, the
 * two buttons and whether the dialog can be cancelled; ClusterResult.show copies them into a real
 * dialog.
 */
package app.event;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogParams {
    /** Context the dialog is built in; callers also use it to look up string resources. */
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    /** View shown in the dialog's content area, under the title and message. */
    public View customView;
    /** List entries; when set, the dialog shows a list and reports the clicked position. */
    public CharSequence[] items;
    /** Receives the position of a clicked list entry. */
    public DialogInterface.OnClickListener itemClickListener;
    /** Position ticked at first in a single-choice list; -1 ticks none. */
    public int checkedItem = -1;
    /** Shows the items as a single-choice list with radio buttons instead of a plain list. */
    public boolean singleChoice;
    public CharSequence positiveButtonText;
    /** Runs on the positive button; null only closes the dialog. */
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    /** Runs on the negative button; null only closes the dialog. */
    public DialogInterface.OnClickListener negativeButtonListener;
    /** False keeps the dialog open on back presses and outside taps, so a button must be used. */
    public boolean cancelable = true;

    public DialogParams(Context context) {
        this.context = context;
    }
}
