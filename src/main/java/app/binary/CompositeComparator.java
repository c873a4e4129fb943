/*
 * Adds a tie-break to another comparator: compare returns the inner comparator's result when it is
 * not zero, and otherwise compares one more key, picked by kind. Kinds 1 to 3 order BuffMonitorRow
 * (1 by name, 2 active rows first, 3 most recently seen first), kind 4 orders TargetEntry by id,
 * and any other kind orders RawEvent by sequence. Both arguments must be of the kind's type.
 */
package app.binary;

import java.util.Comparator;

public final class CompositeComparator implements Comparator {
    /** Selects the tie-break key. */
    public final int kind;
    /** Decides the order first; the kind's key is only compared when it returns 0. */
    public final Comparator inner;

    public CompositeComparator(int kind, Comparator inner) {
        this.kind = kind;
        this.inner = inner;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result = inner.compare(first, second);
        if (result != 0) {
            return result;
        }
        switch (kind) {
            case 1:
                return ((BuffMonitorRow) first).name.compareTo(((BuffMonitorRow) second).name);
            case 2:
                return Boolean.compare(((BuffMonitorRow) second).isActive, ((BuffMonitorRow) first).isActive);
            case 3:
                return Long.compare(((BuffMonitorRow) second).lastSeenMs, ((BuffMonitorRow) first).lastSeenMs);
            case 4:
                return Long.compare(((TargetEntry) first).id, ((TargetEntry) second).id);
            default:
                return Long.compare(((RawEvent) first).sequence, ((RawEvent) second).sequence);
        }
    }
}
