/*
 * Marks the object MiniMapOverlayView tells about touches, to keep the minimap's controls shown
 * and to report a double tap; it holds the capture service (ServiceChromeListener).
 */
package app.overlay;

public interface ChromeListener {
}
