/*
 * One entity position read from a flagged packet: the actor type id, the entity id, its map
 * position and heading, and the ids of the entities attached to it.
 */
package app.binary;

import java.util.List;

public final class ByteRange {
    /** Actor type of the entity. */
    public final long packetId;
    public final long entityId;
    public final float x;
    public final float y;
    public final float heading;
    public final List<Long> childIds;

    public ByteRange(long packetId, long entityId, float x, float y, float heading, List<Long> childIds) {
        this.packetId = packetId;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.childIds = childIds;
    }
}
