/*
 * Marks the object MiniMapOverlayView tells about touches, to keep the minimap's controls shown
 * and to report a double tap; it holds the capture service (androidx.emoji2.text.n_2).
 */
package app.overlay;

public interface ChromeListener {
}
