/*
 * Routes overlay button clicks to CaptureService actions, with one listener class serving many
 * buttons. The kind given at construction picks the action. Kinds 0 to 13 treat the target as a
 * CaptureService; any other kind treats it as a Function0 and calls invoke. Most branches
 * first call one of the scheduleRefresh methods, C for the main overlay, D for the buff list and E
 * for the mini map, and only then change state. They end by refreshing or removing the matching
 * view.
 */
package app.overlay;

import android.view.View;

import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.MiniMapOverlayView;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class CaptureClickListener implements View.OnClickListener {
    /**
     * Fixed per instance, so each button needs its own listener carrying its own kind.
     */
    public final int kind;
    public final Object target;

    public CaptureClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = kind;
        Object t = target;
        switch (i) {
            // Flips statsControlsHidden and then redraws the overlay so the new state shows.
            case 0: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                AtomicBoolean expanded = service.statsControlsHidden;
                expanded.set(!expanded.get());
                service.refreshOverlays();
                return;
            }
            // Cases 1 and 2 only differ in the value written to statsOverlayCollapsed: true here, false in
            // case 2.
            case 1: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                service.statsOverlayCollapsed.set(true);
                service.refreshOverlays();
                return;
            }
            case 2: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                service.statsOverlayCollapsed.set(false);
                service.refreshOverlays();
                return;
            }
            // The button acts as a toggle keyed on captureActive. The button is updated after the
            // start or stop call so its label follows the new state.
            case 3: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                if (service.captureActive.get()) {
                    service.stopCapture();
                } else {
                    service.startCapture(false);
                }
                service.updateCaptureButton();
                return;
            }
            case 4: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                service.openMenu();
                return;
            }
            // Unlike case 3, this always starts capture and passes true, and it does not update
            // the capture button.
            case 5: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshC();
                service.startCapture(true);
                return;
            }
            // Cases 6 and 7 do the same thing. They mark the buff list collapsed, apply that to
            // the window and save it.
            case 6: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshD();
                service.buffOverlayCollapsed.set(true);
                service.requestRefresh();
                service.persistBuffOverlayState();
                return;
            }
            case 7: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshD();
                service.buffOverlayCollapsed.set(true);
                service.requestRefresh();
                service.persistBuffOverlayState();
                return;
            }
            // Sets minimapCollapsed before the window is laid out collapsed.
            case 8: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshE();
                service.minimapCollapsed.set(true);
                service.updateOverlayLayout();
                return;
            }
            // Cancels any queued miniMapTask and clears its flag before refreshing at once, so the
            // pending run does not repeat the refresh.
            case 9: {
                CaptureService service = (CaptureService) t;
                service.mainHandler.removeCallbacks(service.miniMapTask);
                service.miniMapTaskScheduled = false;
                service.refreshMiniMap();
                return;
            }
            // Zooms out about the view centre: a zoomScale of 2.0 becomes 1.6.
            case 10: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshE();
                MiniMapOverlayView miniMap = service.miniMapView;
                miniMap.zoomAt(miniMap.getWidth() * 0.5F, miniMap.getHeight() * 0.5F, miniMap.zoomScale / 1.25F, true);
                return;
            }
            // Zooms in about the view centre: a zoomScale of 2.0 becomes 2.5.
            case 11: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshE();
                MiniMapOverlayView miniMap = service.miniMapView;
                miniMap.zoomAt(miniMap.getWidth() * 0.5F, miniMap.getHeight() * 0.5F, miniMap.zoomScale * 1.25F, true);
                return;
            }
            // Inverts followSelf. It recentres only when follow mode is being switched on, meaning
            // it was off before. Viewport listeners are told and a redraw is requested in both
            // cases.
            case 12: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshE();
                MiniMapOverlayView miniMap = service.miniMapView;
                boolean following = miniMap.followSelf;
                miniMap.followSelf = !following;
                if (!following) {
                    miniMap.refresh();
                }
                miniMap.notifyViewportChanged();
                miniMap.invalidate();
                return;
            }
            case 13: {
                CaptureService service = (CaptureService) t;
                service.scheduleRefreshE();
                service.miniMapView.refresh();
                return;
            }
            default: {
                ((Function0) t).invoke();
            }
        }
    }
}
