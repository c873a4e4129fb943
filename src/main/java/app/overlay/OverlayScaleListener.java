/*
 * Resizes the stats overlay from its resize handle. A horizontal drag changes the window width
 * within the range the overlay opens with (140 dp to 96% of the screen), keeps statsOverlayWidth and
 * the text scale statsTextScale (width over 260 dp, 0.3 to 6) in step with it and refits the DPS text
 * (OverlayTask 11); lifting the finger saves the layout.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.m1i.lli.capture.CaptureService;

public final class OverlayScaleListener implements View.OnTouchListener {
    public final CaptureService service;
    public final WindowManager.LayoutParams layoutParams;
    /** Window width and raw touch x when the finger went down. */
    public int startWidth;
    public float touchDownRawX;

    public OverlayScaleListener(CaptureService service, WindowManager.LayoutParams layoutParams) {
        this.service = service;
        this.layoutParams = layoutParams;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            service.scheduleRefreshC();
            startWidth = layoutParams.width;
            touchDownRawX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            service.scheduleRefreshC();
            int minWidth = service.dpToPx(140);
            int maxWidth = Math.max(minWidth, (int) (service.getResources().getDisplayMetrics().widthPixels * 0.96F));
            int width = Math.max(minWidth, Math.min(maxWidth, startWidth + (int) (event.getRawX() - touchDownRawX)));
            layoutParams.width = width;
            service.statsOverlayWidth = width;
            service.statsTextScale = Math.max(0.3F, Math.min(6.0F, (float) width / service.dpToPx(260)));
            if (service.windowManager != null && service.headerView2 != null) {
                service.windowManager.updateViewLayout(service.headerView2, layoutParams);
            }
            new OverlayTask(service, 11).run();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            CaptureService.saveStatsOverlayPosition(service, layoutParams);
        }
        return true;
    }
}
