/*
 * Handles a dialog button or list click in one of four ways picked by mode: re-upload a DPS
 * snapshot, open a URL, delete a snapshot file, or open the buff editor for the clicked list
 * entry. The payload is a file name, a URL or a profile list, depending on the mode. IOExceptions
 * from path resolution are rethrown unchanged through sneakyThrow.
 */
package app.binary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.m1i.lli.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Serializable payload;

    /**
     * This two-argument form always picks mode 1, the URL-opening path.
     */
    public ConfirmDialogListener(MainActivity activity, String payload) {
        this.mode = 1;
        this.payload = payload;
        this.activity = activity;
    }

    /**
     * type becomes the mode as given; any value other than 0, 1 or 2 falls to the buff-list
     * branch.
     */
    public ConfirmDialogListener(MainActivity activity, Serializable payload, int type) {
        this.mode = type;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            MainActivity activity = this.activity;
            switch (this.mode) {
                case 0: {
                    String fileName = (String) payload;
                    activity.reuploadDpsSnapshot(fileName);
                    return;
                }
                case 1: {
                    String rawUrl = (String) payload;
                    if (!StringsKt.isBlank(rawUrl)) {
                        // A generic VIEW intent lets the system choose the app that handles the
                        // URL's scheme.
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(rawUrl)));
                    }
                    return;
                }
                case 2: {
                    String fileName = (String) payload;
                    // Both paths are made canonical so that ".." segments or links in fileName are
                    // resolved before the parent comparison; e.g. "../x.json" ends up outside
                    // snapshotDir and is refused.
                    File snapshotDir = new File(activity.getFilesDir(), RegionConfig.regionSuffix("dps_snapshots")).getCanonicalFile();
                    File snapshotFile = new File(snapshotDir, fileName).getCanonicalFile();
                    boolean deleted = false;
                    // only .json files that sit directly in the snapshot folder may be deleted
                    if (Intrinsics.areEqual(snapshotFile.getParentFile(), snapshotDir)) {
                        String name = snapshotFile.getName();
                        // The extension check ignores case, and a file that is already gone counts
                        // as deleted.
                        if (StringsKt.endsWith(name, ".json", true) && (!snapshotFile.exists() || snapshotFile.delete())) {
                            deleted = true;
                        }
                    }
                    String message = UiStrings.lookup(deleted
                            ? "전투 기록을 삭제했습니다."
                            : "전투 기록을 삭제하지 못했습니다.");
                    activity.showMessage(message);
                    if (deleted) {
                        // After a deletion the open list dialog is closed and the list rebuilt, so
                        // the removed entry disappears.
                        if (activity.snapshotListDialog != null) {
                            activity.snapshotListDialog.dismiss();
                        }
                        activity.refreshSnapshotList();
                    }
                    return;
                }
                default: {
                    app.builders.ResultList profiles = (app.builders.ResultList) payload;
                    // which is the index of the clicked row and is used as the index into
                    // profiles.
                    BuffConfig target = (BuffConfig) profiles.get(which);
                    activity.showBuffEditDialog(target);
                    return;
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
