/*
 * Confirm handler that starts a studio upload on a new thread. onClick proceeds only when no
 * upload is pending and the activity's current session token still equals the token captured with
 * the dialog. It then sets the pending flag, refreshes the summary, shows a localized in-progress
 * text, and runs UploadTask with the captured label, payload, session and flag.
 */
package app.binary;

import android.content.DialogInterface;
import android.widget.TextView;


import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import kotlin.jvm.internal.Intrinsics;

public final class StudioUploadListener implements DialogInterface.OnClickListener {
    public final SessionInfo session;
    public final MainActivity activity;
    public final String label;
    public final String payload;
    public final boolean uploadFlag;

    public StudioUploadListener(MainActivity mainActivity, String label, String payload, SessionInfo sessionInfo, boolean uploadFlag) {
        this.activity = mainActivity;
        this.label = label;
        this.payload = payload;
        this.session = sessionInfo;
        this.uploadFlag = uploadFlag;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // studioUploading blocks a second upload from starting; this listener sets it and never
        // clears it.
        if (!mainActivity.studioUploading) {
            SessionInfo sessionInfo = mainActivity.session;
            // Upload only if the user is still signed in with the same session.
            if (Intrinsics.areEqual(sessionInfo != null ? sessionInfo.sessionToken : null, this.session.sessionToken)) {
                mainActivity.studioUploading = true;
                mainActivity.updateStudioSummary();
                ((TextView) mainActivity.findViewById(R.id.textStudioResult)).setText(UiStrings.lookup("업로드 중..."));
                new Thread(new UploadTask(mainActivity, this.label, this.payload, this.session, this.uploadFlag)).start();
            }
        }
    }
}
