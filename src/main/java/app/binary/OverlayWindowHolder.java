/*
 * Bundles an overlay's tag, its LinearLayout container and its WindowManager layout params. handle
 * starts null and is the only field that can be set after construction.
 */
package app.binary;

import android.view.WindowManager;
import android.widget.LinearLayout;

public final class OverlayWindowHolder {
    public final String tag;
    public final LinearLayout container;
    public final WindowManager.LayoutParams layoutParams;
    public ViewRemoveRunnable handle;

    public OverlayWindowHolder(String tag, LinearLayout container, WindowManager.LayoutParams layoutParams) {
        this.tag = tag;
        this.container = container;
        this.layoutParams = layoutParams;
    }
}
