/*
 * Squared map distance from an entity to a fixed one; MinimapTracker orders candidate targets by
 * it, nearest the boss first.
 */
package app.overlay;

import java.util.function.ToDoubleFunction;

public final class DistanceToEntity implements ToDoubleFunction {
    public final MapEntity target;

    public DistanceToEntity(MapEntity target) {
        this.target = target;
    }

    @Override
    public final double applyAsDouble(Object obj) {
        MapEntity entity = (MapEntity) obj;
        return MinimapTracker.squaredDistance(entity.x, entity.y, target.x, target.y);
    }
}
