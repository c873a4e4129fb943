/*
 * Picks the live entities of one level (1 boss, 2 stage entity); MinimapTracker looks among the
 * stage entities for the automatic target.
 */
package app.overlay;

import java.util.function.Predicate;

public final class EntityLevelPredicate implements Predicate {
    public final int level;

    public EntityLevelPredicate(int level) {
        this.level = level;
    }

    @Override
    public final boolean test(Object obj) {
        MapEntity entity = (MapEntity) obj;
        return entity.alive && entity.level == level;
    }
}
