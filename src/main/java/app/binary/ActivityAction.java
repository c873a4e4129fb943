/*
 * Runs one of three main-screen jobs, chosen by kind. Kind 0, on the UI thread, ends a studio
 * upload: it clears the pending flag, refreshes the studio summary and shows the result text. Kind
 * 2, on a background thread started by the logout button, signs the user out by posting the
 * logout path of MainActivityTask to the UI thread. Kind 3, on the UI thread, shows a result
 * message in the status line.
 */
package app.binary;

import android.widget.TextView;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

public final class ActivityAction implements Runnable {
    /** Kind 0 and 3: the activity. Kind 2: the session token being signed out. */
    public final Object first;
    /** Kind 0 and 3: the message. Kind 2: the activity. */
    public final Object second;
    /** 0 upload result, 2 logout, 3 status message. */
    public final int kind;

    public ActivityAction(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.first;
                String message = (String) this.second;
                // Clearing the flag lets StudioUploadListener start the next upload.
                activity.studioUploading = false;
                activity.updateStudioSummary();
                ((TextView) activity.findViewById(R.id.textStudioResult)).setText(message);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.second;
                // The token in first goes to no server call, since the API has no sign-out
                // request. Any MainActivityTask mode above 3 is the logout path: it drops the
                // stored session, clears accountBusy and refreshes the views, so it runs on the UI
                // thread.
                activity.runOnUiThread(new MainActivityTask(activity, 4));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.first;
                activity.showStatusMessage((String) this.second);
                return;
            }
        }
    }
}
