/*
 * One entity on the minimap, kept by MinimapTracker in its entities map and created there through
 * ValueMapper(6) from the entity id. It holds the last known position and heading, the actor type
 * and name the packets gave, the stage the tracker resolved, and the flags the overlay filters
 * read. Every field but entityId starts at zero, false or empty until a packet sets it.
 */
package app.overlay;

public final class MapEntity {
    /** The entity id, the key this entity is stored under. */
    public final long entityId;
    /** Actor type id from the latest entity packet; 0 when unknown or outside the known set. */
    public long actorType;
    /** Display name from the latest entity or name packet. */
    public String label = "";
    /** 1 for the boss, 2 for a stage entity, 0 when unresolved. */
    public int level;
    /** Stage 1 to 6 for a level 2 entity, 0 otherwise. */
    public int role;
    /** Map position (x, y) and heading from the latest position update. */
    public float x;
    public float y;
    public float heading;
    /** True once a position has been received. */
    public boolean alive;
    /** True for the focus entity and entities reported visible; such entities are never targets. */
    public boolean onScreen;
    /** Spawn and move type ids that onEntityRemoved matches against transform boxes. */
    public long spawnTime;
    public long moveTime;
    /** Entity category; 2 marks a grouped entity whose groupId is compared with relations. */
    public int category;
    public long groupId;
    /** True for entities the overlay follows. */
    public boolean tracked;

    public MapEntity(long entityId) {
        this.entityId = entityId;
    }
}
