/*
 * Predicate whose test depends on kind. Kind 0 flags PhaseTimes that are missing, not started or
 * that have no positive phase. Kind 1 keeps MapEntity items with a nonzero category. Any other
 * kind keeps entities that are both alive and tracked.
 */
package app.overlay;

import java.util.function.Predicate;

public final class StateFilter implements Predicate {
    public final int kind;

    public StateFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object arg) {
        int i = kind;
        Object t = arg;
        switch (i) {
            case 0: {
                PhaseTimes times = (PhaseTimes) t;
                // Because && binds tighter than ||, this reads as null, or an unset start, or all
                // three phases at or below 0.
                return times == null || times.firstMs <= 0L
                        || times.lastMs <= 0L && times.peakMs <= 0L && times.totalMs <= 0L;
            }
            case 1: {
                return ((MapEntity) t).category != 0;
            }
        }
        MapEntity entity = (MapEntity) t;
        return entity.alive && entity.tracked;
    }
}
