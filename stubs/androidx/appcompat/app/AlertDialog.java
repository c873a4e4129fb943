/*
 * Stand-in for androidx.appcompat.app.AlertDialog, which Maven Central does not serve. Only its
 * Builder is used, and Android's own android.app.AlertDialog.Builder does all of the work: the
 * callers' setTitle, setMessage, setView, setPositiveButton, setNegativeButton and show are its
 * members.
 */
package androidx.appcompat.app;

import android.content.Context;

public final class AlertDialog {

    private AlertDialog() {
    }

    /**
     * Builds and shows an alert dialog on Android's framework dialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        /**
         * A builder for a dialog in context, with the context's theme.
         */
        public Builder(Context context) {
            super(context);
        }
    }
}
