/*
 * Clears the activity's dialogHost when the dialog this listener was made for is dismissed. It
 * does so only if dialogHost still refers to that same object, so a newer dialog stored in the
 * meantime stays in place.
 */
package app.binary;

import android.content.DialogInterface;

import com.m1i.lli.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final f.h_2 dialog;

    public DialogDismissListener(MainActivity mainActivity, f.h_2 dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        f.h_2 target = dialog;
        MainActivity host = activity;
        if (host.dialogHost == target) {
            host.dialogHost = null;
        }
    }
}
