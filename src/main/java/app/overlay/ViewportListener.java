/*
 * Marks the object MiniMapOverlayView tells about zoom and follow changes; the view reaches the
 * service through it (a RelayMessageHandler).
 */
package app.overlay;

public interface ViewportListener {
}
