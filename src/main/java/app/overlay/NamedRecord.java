/*
 * A landmark sighting MinimapTracker queues while the zone has no landmarks of its kind: the
 * entity id, where it was seen and the kind ("imp", "bird" or "cat"). setZone replays it.
 */
package app.overlay;

public final class NamedRecord {
    public final long id;
    public final float x;
    public final float y;
    public final String kind;

    public NamedRecord(long id, float x, float y, String kind) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
