/*
 * Dialog click handler that stores a chosen server region. It converts it with
 * RegionConfig.normalizeRegion and writes it to preferences, then stops CaptureService and ends the
 * whole process.
 */
package app.binary;

import android.content.DialogInterface;
import android.content.Intent;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

import kotlin.jvm.internal.Intrinsics;

public final class RegionSelectClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] regions;
    public final int index;

    public RegionSelectClickListener(MainActivity activity, String[] regions, int index) {
        this.activity = activity;
        this.regions = regions;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The entry is picked by the index fixed at construction; the dialog's which argument is
        // ignored.
        String region = regions[index];
        // commit() writes synchronously and returns whether it succeeded. The value is therefore
        // on disk before killProcess, whereas an asynchronous apply() could be lost with the
        // process.
        if (activity.getSharedPreferences("mobilay_region", 0).edit().putString("server_region", RegionConfig.normalizeRegion(region)).commit()) {
            // Stop capturing and end the process once the region is saved.
            activity.stopService(new Intent(activity, CaptureService.class));
            activity.finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // Reached only when commit returned false, so the app keeps running with the old region.
        Intrinsics.throwIllegalState("region_save_failed");
    }
}
