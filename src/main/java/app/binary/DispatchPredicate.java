/*
 * A single Predicate class whose behaviour is chosen by kind: kinds 0 to 2 pass the candidate to
 * the wrapped target's invoke and unbox the Boolean it returns, and any other kind matches map
 * entries against an entity. target must have the type that kind expects, otherwise test fails
 * with a ClassCastException.
 */
package app.binary;

import app.overlay.BuffEntry;
import app.overlay.MapEntity;
import java.util.Map;
import java.util.function.Predicate;
import kotlin.jvm.functions.Function1;

public final class DispatchPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public DispatchPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object candidate) {
        switch (kind) {
            case 0:
                return (Boolean) ((BelowThresholdPredicate) target).invoke(candidate);
            case 1:
                return (Boolean) ((Function1) target).invoke(candidate);
            case 2:
                return (Boolean) ((OptionApplyFunction) target).invoke(candidate);
            // Here candidate must be a map entry; it matches when its BuffEntry value is active
            // and its appliedDamage equals the entity's entityId.
            default: {
                MapEntity entity = (MapEntity) target;
                Map.Entry entry = (Map.Entry) candidate;
                return ((BuffEntry) entry.getValue()).appliedDamage == entity.entityId && ((BuffEntry) entry.getValue()).active;
            }
        }
    }
}
