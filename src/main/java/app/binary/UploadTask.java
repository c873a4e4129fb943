/*
 * Uploads a snapshot file for the session on whatever thread runs this task. It then posts exactly
 * one message back to the activity through runOnUiThread. On success the message is a localized
 * completion line with the batch label and a localized included or not-included word. On failure
 * it is the exception's message, or a localized generic failure text when that message is null.
 */
package app.binary;

import com.m1i.lli.MainActivity;


public final class UploadTask implements Runnable {

    public final boolean includedInBatch;
    public final MainActivity activity;
    public final SessionInfo session;
    public final String path;
    public final String batchLabel;

    public UploadTask(MainActivity activity, String path, String batchLabel, SessionInfo session, boolean includedInBatch) {
        this.session = session;
        this.path = path;
        this.batchLabel = batchLabel;
        this.includedInBatch = includedInBatch;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        SessionInfo session = this.session;
        String path = this.path;
        String batchLabel = this.batchLabel;
        boolean includedInBatch = this.includedInBatch;
        String message;
        try {
            SnapshotManager.uploadSnapshot(session.sessionToken, path);
            String batchState = includedInBatch ? "포함" : "미포함";
            message = UiStrings.format("{0} 업로드 완료 · 마이홈 배치 {1}", batchLabel, UiStrings.lookup(batchState));
        } catch (Exception e) {
            message = e.getMessage();
            if (message == null) {
                message = UiStrings.lookup("업로드에 실패했습니다.");
            }
        }
        // This call follows the try/catch, so it runs on both success and failure paths.
        activity.runOnUiThread(new ActivityAction(activity, message, 0));
    }
}
