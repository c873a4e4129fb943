/*
 * One board cell handed to the tic-tac-toe solver: the entity id, its map position and its mark
 * (0 empty, 1 X, 2 O).
 */
package app.overlay;

public final class GridCell {
    public final long id;
    public final float x;
    public final float y;
    public final int mark;

    public GridCell(long id, float x, float y, int mark) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.mark = mark;
    }
}
