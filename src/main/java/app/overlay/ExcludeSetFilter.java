/*
 * Predicate over Long ids that passes any id not in the excluded set. Every kind gives the same
 * test, and a null id always passes.
 */
package app.overlay;

import java.util.HashSet;
import java.util.function.Predicate;

public final class ExcludeSetFilter implements Predicate {
    public final int kind;
    public final HashSet excluded;

    /**
     * Stores the set reference, so later changes to the set change what passes.
     */
    public ExcludeSetFilter(HashSet excluded, int kind) {
        this.kind = kind;
        this.excluded = excluded;
    }

    @Override
    public final boolean test(Object arg) {
        int i = kind;
        HashSet set = excluded;
        Long id = (Long) arg;
        switch (i) {
            case 0: {
                return !(id != null && set.contains(id));
            }
            case 1: {
                return !(id != null && set.contains(id));
            }
            case 2: {
                return !(id != null && set.contains(id));
            }
            case 3: {
                return !(id != null && set.contains(id));
            }
        }
        return !(id != null && set.contains(id));
    }
}
