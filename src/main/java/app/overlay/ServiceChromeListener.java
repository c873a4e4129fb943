/*
 * The mini map's ChromeListener: MiniMapOverlayView tells the capture service it holds about
 * touches, to keep the minimap's controls shown and to report a double tap.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

public final class ServiceChromeListener implements ChromeListener {
    /** The capture service whose minimap controls the touches reach. */
    public final CaptureService service;

    /**
     * The listener for service.
     */
    public ServiceChromeListener(CaptureService service) {
        this.service = service;
    }
}
