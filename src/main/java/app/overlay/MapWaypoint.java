/*
 * One cell of the 3x3 board as the minimap draws it: the entity id, its map position (x, z) and
 * its mark, with goal set on the cell the solver suggests.
 */
package app.overlay;

public final class MapWaypoint {
    /** Entity id of the cell. */
    public final long id;
    public final float x;
    public final float z;
    /** Mark: 0 empty, 1 X, 2 O. */
    public final int status;
    /** True on the suggested cell, drawn with a green star. */
    public final boolean goal;

    public MapWaypoint(long id, float x, float z, int status, boolean goal) {
        this.id = id;
        this.x = x;
        this.z = z;
        this.status = status;
        this.goal = goal;
    }
}
