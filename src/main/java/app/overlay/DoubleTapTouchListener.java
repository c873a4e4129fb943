/*
 * Detects a double tap on an overlay view and switches the shared CaptureService into auto-fit
 * mode. A DOWN starts a gesture, and moving past touchSlop or a cancel disqualifies it, so only a
 * clean UP counts as a tap. The previous tap's time lives in the service's buffLastTapTime field. Every
 * branch returns false, so events still reach the view's own handlers.
 */
package app.overlay;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.m1i.lli.capture.CaptureService;

public final class DoubleTapTouchListener implements View.OnTouchListener {
    public final CaptureService service;
    public final int touchSlop;
    public boolean moved = false;
    public float downX = 0f;
    public float downY = 0f;

    public DoubleTapTouchListener(CaptureService service, int touchSlop) {
        this.service = service;
        this.touchSlop = touchSlop;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moved = false;
            downX = event.getRawX();
            downY = event.getRawY();
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getRawX() - downX);
            float dy = Math.abs(event.getRawY() - downY);
            // Either axis alone can disqualify the gesture: with touchSlop 8, a 9 px horizontal
            // drift marks it as moved.
            if (dx > touchSlop || dy > touchSlop) {
                moved = true;
            }
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            moved = true;
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (moved) {
            return false;
        }

        CaptureService captureService = service;
        OverlayTask tracker = captureService.buffChromeHideTask;
        Handler handler = captureService.mainHandler;
        // While the overlay is collapsed or already auto-fitting, taps are ignored and the pending
        // first tap is cleared, so a later tap starts fresh.
        if (captureService.buffOverlayCollapsed.get() || captureService.buffChromeVisible) {
            captureService.buffLastTapTime = 0L;
            return false;
        }

        long tapTime = System.currentTimeMillis();
        // The window is never under 240 ms; a system timeout of 300 gives a 300 ms window.
        long window = Math.max(240L, (long) ViewConfiguration.getDoubleTapTimeout());
        long delta = captureService.buffLastTapTime > 0L ? (tapTime - captureService.buffLastTapTime) : 0L;
        // Taps at 1000 and 1200 give a delta of 200, which is inside 60..300, so this is a double
        // tap. A gap under 60 ms falls through and becomes a new first tap.
        if (captureService.buffLastTapTime > 0L && delta >= 60L && delta <= window) {
            captureService.buffLastTapTime = 0L;
            // Removing the tracker before reposting it leaves only one pending run, 10 s after the
            // latest double tap.
            handler.removeCallbacks(tracker);
            captureService.buffChromeVisible = true;
            captureService.requestRefresh();
            handler.postDelayed(tracker, 10000L);
            return false;
        }
        captureService.buffLastTapTime = tapTime;
        return false;
    }
}
