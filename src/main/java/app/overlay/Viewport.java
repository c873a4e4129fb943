/*
 * Maps world positions to screen pixels for one minimap frame: the world rectangle (minX..maxX,
 * minZ..maxZ) is stretched linearly over the screen rectangle (left, top, right, bottom), minX to
 * left and minZ to top.
 */
package app.overlay;

public final class Viewport {
    public final float minX;
    public final float maxX;
    public final float minZ;
    public final float maxZ;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Viewport(float minX, float maxX, float minZ, float maxZ, float left, float top, float right, float bottom) {
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Screen x of a world x; for example, with x from 0 to 100 over pixels 10 to 210, 25 gives 60.
     */
    public float screenX(float x) {
        return left + (x - minX) / (maxX - minX) * (right - left);
    }

    /**
     * Screen y of a world z, the same linear map on the vertical axis.
     */
    public float screenY(float z) {
        return top + (z - minZ) / (maxZ - minZ) * (bottom - top);
    }
}
