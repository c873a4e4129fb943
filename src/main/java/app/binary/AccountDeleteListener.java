/*
 * Dialog click handler that starts account deletion for the given user, session and device keys.
 * It shows a localized progress message on the activity, then runs a DeleteAccountTask on a newly
 * started thread rather than on the thread that delivered the click.
 */
package app.binary;

import android.content.DialogInterface;
import app.event.PostedJob;
import com.m1i.lli.MainActivity;

public final class AccountDeleteListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String userKey;
    public final String sessionKey;
    public final String deviceKey;

    public AccountDeleteListener(MainActivity activity, String userKey, String sessionKey, String deviceKey) {
        this.activity = activity;
        this.userKey = userKey;
        this.sessionKey = sessionKey;
        this.deviceKey = deviceKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String message = UiStrings.lookup("\uACC4\uC815 \uC0AD\uC81C \uC911");
        // The which argument is never checked, so any dialog button wired to this listener starts
        // the deletion.
        DeleteAccountTask task = new DeleteAccountTask(this.userKey, this.sessionKey, this.deviceKey);
        MainActivity owner = this.activity;
        owner.showMessage(message);
        (new Thread(new PostedJob(task, 4, owner))).start();
    }
}
