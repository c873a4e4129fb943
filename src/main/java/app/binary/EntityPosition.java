/*
 * One entity position read from a flagged packet: the actor type id, the entity id, its map
 * position and heading, and the ids of the entities attached to it.
 */
package app.binary;

import java.util.List;

public final class EntityPosition {
    /** Actor type of the entity. */
    public final long actorType;
    public final long entityId;
    public final float x;
    public final float y;
    public final float heading;
    public final List<Long> childIds;

    public EntityPosition(long actorType, long entityId, float x, float y, float heading, List<Long> childIds) {
        this.actorType = actorType;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.childIds = childIds;
    }
}
