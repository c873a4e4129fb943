/*
 * Builds and shows an update dialog when run. run assembles the message from four parts: a
 * localized label with the current version, a localized label with the latest version, an optional
 * notice, and a closing line. It then configures a ClusterResult dialog that cannot be dismissed
 * without choosing a button. The positive button hands the download URL to ConfirmDialogListener,
 * and the negative button uses ActionClickListener with code 0.
 */
package app.binary;

import app.event.ClusterResult;
import app.event.DialogParams;
import text.StringUtils;

import com.m1i.lli.MainActivity;

import kotlin.text.StringsKt;

/** Shows a non-cancelable dialog that asks the user to update the app. */
public final class UpdatePrompt implements Runnable {
    public final MainActivity activity;
    public final String currentVersion;
    public final String latestVersion;
    public final String downloadUrl;
    public final String notice;

    public UpdatePrompt(MainActivity mainActivity, String currentVersion, String latestVersion, String downloadUrl, String notice) {
        this.activity = mainActivity;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.downloadUrl = downloadUrl;
        this.notice = notice;
    }

    @Override
    public final void run() {
        StringBuilder sb = new StringBuilder();
        sb.append(UiStrings.lookup("\ud604\uc7ac \ubc84\uc804: "));
        sb.append(this.currentVersion);
        sb.append('\n');
        sb.append(UiStrings.lookup("\ucd5c\uc2e0 \ubc84\uc804: "));
        sb.append(this.latestVersion);
        sb.append('\n');
        // The notice section, with its own leading blank line, is added only when
        // StringsKt.isBlank rejects the notice, so a blank notice leaves just the two version
        // lines and the closing text.
        if (!StringsKt.isBlank(this.notice)) {
            sb.append('\n');
            sb.append(UiStrings.lookup("\uacf5\uc9c0: "));
            sb.append(this.notice);
            sb.append('\n');
        }
        sb.append('\n');
        sb.append(UiStrings.lookup("\uc5c5\ub370\uc774\ud2b8 \ud6c4 \uc774\uc6a9\ud574\uc8fc\uc138\uc694."));
        String message = sb.toString();
        MainActivity mainActivity = this.activity;
        ClusterResult clusterResult = new ClusterResult(mainActivity);
        String title = UiStrings.lookup("\uc5c5\ub370\uc774\ud2b8 \ud544\uc694");
        // Title, message and cancelable are set directly on the params object before the buttons
        // are attached and show is called.
        DialogParams params = clusterResult.params;
        params.title = title;
        params.message = message;
        // With cancelable false, back presses and outside taps do not close the dialog, so the
        // user must pick download or exit.
        params.cancelable = false;
        clusterResult.positiveButton(UiStrings.lookup("\ub2e4\uc6b4\ub85c\ub4dc"), new ConfirmDialogListener(mainActivity, this.downloadUrl));
        clusterResult.negativeButton(UiStrings.lookup("\uc571 \uc885\ub8cc"), new ActionClickListener(mainActivity, 0));
        clusterResult.show();
    }
}
