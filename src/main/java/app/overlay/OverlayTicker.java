/*
 * A periodic overlay refresh: each run does one step and posts itself again on the handler after
 * the interval. Showing an overlay posts it, and hiding the last overlay that uses it removes it
 * from the handler, which ends the cycle.
 */
package app.overlay;

import android.os.Handler;

public final class OverlayTicker implements Runnable {
    public final Handler handler;
    public final Runnable step;
    public final long intervalMs;

    public OverlayTicker(Handler handler, Runnable step, long intervalMs) {
        this.handler = handler;
        this.step = step;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        step.run();
        handler.postDelayed(this, intervalMs);
    }
}
