/*
 * Takes an overlay view down, either through the dispatcher or by removing it directly from the
 * window manager.
 */
package app.binary;

import android.view.ViewManager;
import android.widget.LinearLayout;

public final class ViewRemoveRunnable implements Runnable {
    public final int mode;
    public final NotificationDispatcher host;
    public final OverlayWindowHolder holder;

    public ViewRemoveRunnable(NotificationDispatcher notificationDispatcher, OverlayWindowHolder overlayWindowHolder, int mode) {
        this.mode = mode;
        this.host = notificationDispatcher;
        this.holder = overlayWindowHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 passes the whole holder to dismissOverlay; every other mode removes only
                // its container.
                this.host.dismissOverlay(this.holder);
                return;
            default:
                LinearLayout container = this.holder.container;
                ViewManager viewManager = this.host.windowManager;
                if (viewManager != null) {
                    try {
                        // removeView throws if the view is no longer attached, so every Throwable
                        // is swallowed and a second removal does nothing.
                        viewManager.removeView(container);
                    } catch (Throwable ignored) {
                    }
                }
                return;
        }
    }
}
