/*
 * Mapping function, chiefly for computeIfAbsent, whose result depends on the kind. Kinds 0 to 5
 * and 7 ignore the argument and return a fresh empty object. Kind 6 builds a MapEntity from a Long
 * id, and any other kind reads entityId back out of a MapEntity.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.function.Function;

public final class ValueMapper implements Function {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object arg) {
        int i = kind;
        Object t = arg;
        switch (i) {
            case 0: {
                return new EntityRecord();
            }
            case 1: {
                return new ArrayList<>();
            }
            case 2: {
                return new ResourceState();
            }
            case 3: {
                return new PhaseTimes();
            }
            case 4: {
                return new ResourceState();
            }
            case 5: {
                return new ArrayList<>();
            }
            // The argument must be a Long here, and a MapEntity for the fall-through case.
            case 6: {
                return new MapEntity(((Long) t));
            }
            case 7: {
                return new ArrayList<>();
            }
        }
        return ((MapEntity) t).entityId;
    }
}
