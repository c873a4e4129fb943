/*
 * Runs one action when a button on a MainActivity dialog is pressed, and picks that action from
 * the mode fixed at construction, not from the button, since which is never read. Mode 0 closes
 * the task's activities, mode 1 continues unless the activity is paused, mode 2 asks for
 * permissions and starts capture, and any other mode reports a dismissal.
 */
package app.binary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.finishAffinity();
                return;
            case 1:
                if (!activity.accountBusy) {
                    activity.onDialogContinue();
                }
                return;
            case 2:
                // POST_NOTIFICATIONS is only a runtime permission from API 33 onward, and the
                // request does not block, so the VPN check below runs at once.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                }
                // A non-null intent means the user still has to grant VPN permission
                Intent prepareIntent = VpnService.prepare(activity);
                if (prepareIntent != null) {
                    String status = UiStrings.lookup("\uac00\uc0c1 \ub124\ud2b8\uc6cc\ud06c \uad8c\ud55c \uc694\uccad \uc911");
                    activity.showStatusMessage(status);
                    // While VPN permission is still missing, captureActive is left unchanged and the
                    // service is not started here.
                    activity.vpnPermissionLauncher.launch(prepareIntent);
                } else {
                    // Permission is already held, so the service starts at once with the START
                    // action, and the flag is set before the refresh so the refreshed UI shows
                    // capture as running.
                    Intent startIntent = new Intent(activity, CaptureService.class);
                    startIntent.setAction("com.m1i.lli.action.START");
                    ContextCompat.startForegroundService(activity, startIntent);
                    activity.captureActive = true;
                    activity.refreshViews();
                    String status = UiStrings.lookup("\ucea1\uccd0 \uc2dc\uc791");
                    activity.showStatusMessage(status);
                }
                return;
            default:
                activity.onDialogDismissed();
        }
    }
}
