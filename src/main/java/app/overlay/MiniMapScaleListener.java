/*
 * Turns pinch gestures into mini map zoom. Each scale step multiplies the current zoomScale by the
 * detector's factor around the gesture focus point. It also sets tapCancelled so the pinch is not
 * taken as a tap. Viewport listeners are notified once, when the gesture ends, not on every step.
 */
package app.overlay;

import android.view.ScaleGestureDetector;

import com.m1i.lli.capture.MiniMapOverlayView;

public final class MiniMapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final MiniMapOverlayView view;

    public MiniMapScaleListener(MiniMapOverlayView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        this.view.tapCancelled = true;
        float factor = detector.getScaleFactor();
        // Passes false, where the zoom buttons pass true; onScaleEnd is the one that reports the
        // final viewport.
        this.view.zoomAt(detector.getFocusX(), detector.getFocusY(), this.view.zoomScale * factor, false);
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        this.view.notifyViewportChanged();
    }
}
