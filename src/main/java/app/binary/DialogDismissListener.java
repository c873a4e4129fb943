/*
 * Clears the activity's buffEditDialog when the dialog this listener was made for is dismissed. It
 * does so only if buffEditDialog still refers to that same object, so a newer dialog stored in the
 * meantime stays in place.
 */
package app.binary;

import android.content.DialogInterface;

import app.event.ConfigDialog;

import com.m1i.lli.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final ConfigDialog dialog;

    public DialogDismissListener(MainActivity mainActivity, ConfigDialog dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ConfigDialog target = dialog;
        MainActivity host = activity;
        if (host.buffEditDialog == target) {
            host.buffEditDialog = null;
        }
    }
}
