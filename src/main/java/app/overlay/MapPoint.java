/*
 * A fixed landmark on a zone's map: its kind ("imp", "bird" or "cat") in id, its unique key (the
 * quest object name, which is what gets saved once confirmed) and its map position.
 */
package app.overlay;

public class MapPoint {
    /** Kind of landmark: "imp", "bird" or "cat". */
    public final String id;
    /** Unique key of the landmark, used in the seen, pending and confirmed sets. */
    public final String key;
    public final float x;
    public final float y;

    public MapPoint(String id, String key, float x, float y) {
        this.id = id;
        this.key = key;
        this.x = x;
        this.y = y;
    }
}
