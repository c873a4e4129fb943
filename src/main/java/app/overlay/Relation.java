/*
 * A link between two ids within a group, which CacheEntryFilter mode 1 matches by either id or by
 * the entity's group.
 */
package app.overlay;

public final class Relation {
    public long firstId;
    public long secondId;
    public long groupId;
}
