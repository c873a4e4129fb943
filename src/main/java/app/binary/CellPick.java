/*
 * The board cell the solver picks, by waypoint id, with the reason shown for the pick (an
 * immediate win, blocking an X line, or the best position).
 */
package app.binary;

public final class CellPick {
    /** Waypoint id of the picked cell. */
    public final long id;
    public final String reason;

    public CellPick(long id, String reason) {
        this.id = id;
        this.reason = reason;
    }
}
