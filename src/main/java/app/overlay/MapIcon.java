/*
 * A landmark marker on the minimap: its kind ("imp", "bird" or "cat"), map position (x, z) and
 * tone (0 not found, 1 seen now, 2 already confirmed).
 */
package app.overlay;

public final class MapIcon {
    public final String type;
    public final float x;
    public final float z;
    public final int tone;

    public MapIcon(String type, float x, float z, int tone) {
        this.type = type;
        this.x = x;
        this.z = z;
        this.tone = tone;
    }
}
