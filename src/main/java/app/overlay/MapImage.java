/*
 * A zone's minimap picture: the asset path of the image (under map_images/) and the world bounds
 * its edges stand for, left to right in x and top to bottom in z. MiniMapOverlayView loads the
 * asset itself when it draws.
 */
package app.overlay;

public final class MapImage {
    /** Asset path of the image; empty for none. */
    public final String assetPath;
    public final float minX;
    public final float maxX;
    public final float minZ;
    public final float maxZ;

    public MapImage(String assetPath, float minX, float maxX, float minZ, float maxZ) {
        this.assetPath = assetPath;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }
}
