/*
 * Everything one minimap frame draws. MinimapTracker fills the board (waypoints, the route to the
 * suggested cell and the boss, user and automatic target ids); the service then adds the map
 * identity, the image, the players, icons, links and message before handing it to
 * MiniMapOverlayView.setSnapshot. The lists and the message are never null, except links.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

public final class MapSnapshot {
    /** Map identity; a change of mapId, zone or layer recentres the view. */
    public long mapId;
    public int zone;
    public int layer;
    /** Text shown when nothing else is drawn; empty for the default text. */
    public String message = "";
    /** When true the view shows only its blocked notice. */
    public boolean blocked;
    /** The zone's map image and world bounds, or null to draw without one. */
    public MapImage image;
    /** MapPlayer markers. */
    public List players = new ArrayList();
    /** RetrySlot links from a player to its group leader, or null. */
    public List links;
    /** MapWaypoint board cells. */
    public List waypoints;
    /** MapIcon landmarks. */
    public List icons = new ArrayList();
    /** Line from the target to the suggested cell, or null. */
    public RouteSelection route;
    /** Entity ids of the boss, the locked user target and the automatic target; 0 for none. */
    public long bossId;
    public long userTargetId;
    public long autoTargetId;

    public MapSnapshot(List waypoints, RouteSelection route, long bossId, long userTargetId, long autoTargetId) {
        this.waypoints = waypoints;
        this.route = route;
        this.bossId = bossId;
        this.userTargetId = userTargetId;
        this.autoTargetId = autoTargetId;
    }
}
