/*
 * Stand-in for androidx.core.content.ContextCompat, which Maven Central does not serve, with the
 * two members the app calls. The app's minimum API level is 26, where Context itself has both.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * The colour of resource id in context's theme.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /**
     * Starts the service of intent as a foreground service, which must then call
     * startForeground.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
