/*
 * Builds and shows a dialog. The caller fills params (title, message, custom view, list items)
 * and sets the buttons, then show turns those settings into an AlertDialog and shows it. A button
 * set with a null listener only closes the dialog. Built from lines and a centre instead, it holds
 * the line layout MinimapTracker found on a board (groups and anchorIndex) and no dialog.
 */
package app.event;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public final class ClusterResult {
    /** Settings of the dialog; created as an AlertParams, so it may be cast to either type. */
    public final DialogParams params;
    /** Lines of a board, as int[] triples of cell indices; null for a dialog. */
    public ArrayList groups;
    /** Index of a board's centre cell. */
    public int anchorIndex;

    public ClusterResult(Context context) {
        this.params = new AlertParams(context);
    }

    /** A board's line layout: its lines and its centre cell; params stays null. */
    public ClusterResult(ArrayList groups, int anchorIndex) {
        this.params = null;
        this.groups = groups;
        this.anchorIndex = anchorIndex;
    }

    /** Sets the positive button's label and the listener it runs (null only closes). */
    public final void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveButtonText = text;
        params.positiveButtonListener = listener;
    }

    /** Sets the negative button's label and the listener it runs (null only closes). */
    public final void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeButtonText = text;
        params.negativeButtonListener = listener;
    }

    /** Same as setPositiveButton. */
    public final void positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    /** Same as setNegativeButton. */
    public final void negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
    }

    /**
     * Builds the dialog from params and shows it. Items become a single-choice list when
     * singleChoice is set, and a plain list otherwise; a button appears only when it has a label.
     */
    public final void show() {
        DialogParams params = this.params;
        AlertDialog.Builder builder = new AlertDialog.Builder(params.context);
        builder.setTitle(params.title);
        builder.setMessage(params.message);
        if (params.customView != null) {
            builder.setView(params.customView);
        }
        if (params.items != null) {
            if (params.singleChoice) {
                builder.setSingleChoiceItems(params.items, params.checkedItem, params.itemClickListener);
            } else {
                builder.setItems(params.items, params.itemClickListener);
            }
        }
        if (params.positiveButtonText != null) {
            builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.negativeButtonText != null) {
            builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        }
        builder.setCancelable(params.cancelable);
        builder.show();
    }
}
