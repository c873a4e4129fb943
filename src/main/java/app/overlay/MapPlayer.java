/*
 * One player marker on the minimap: id, map position (x, z), heading (radians, or degrees when
 * larger than about 2 pi), party group 1 to 6, and the flags that pick its shape and colour.
 */
package app.overlay;

public final class MapPlayer {
    public long id;
    public float x;
    public float z;
    public float heading;
    /** Party group 1 to 6; any other value draws grey. */
    public int group;
    /** The user's own character, drawn as an arrow. */
    public boolean self;
    /** Leader of its group; links point at it. */
    public boolean leader;
    public boolean ally;
    public boolean flagged;
    public boolean targeted;
    public boolean disabled;
    public boolean marked;
    public boolean inactive;
    public boolean emphasized;
}
