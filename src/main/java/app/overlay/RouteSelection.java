/*
 * The route the minimap draws to the suggested board cell: from the player (the target entity) to
 * the waypoint, and, once done, also from the previous player (the boss) to the player.
 */
package app.overlay;

public final class RouteSelection {
    public final long playerId;
    public final long previousPlayerId;
    /** Id of the destination MapWaypoint. */
    public final long waypointId;
    /** True when the target was picked automatically; the route then draws grey. */
    public final boolean done;

    public RouteSelection(long playerId, long previousPlayerId, long waypointId, boolean done) {
        this.playerId = playerId;
        this.previousPlayerId = previousPlayerId;
        this.waypointId = waypointId;
        this.done = done;
    }
}
