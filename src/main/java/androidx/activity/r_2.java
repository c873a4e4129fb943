/*
 * Flags argument for PackageManager.getPackageInfo from API 33 on, where the flags are passed as
 * a PackageInfoFlags object rather than an int.
 */
package androidx.activity;

import android.content.pm.PackageManager;

public final class r_2 {

    private r_2() {
    }

    /**
     * No flags, the same as passing 0 below API 33.
     */
    public static PackageManager.PackageInfoFlags b() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
