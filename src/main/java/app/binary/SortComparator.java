/*
 * Provides several orderings in one Comparator type, picked by kind. They cover map entries by
 * String key length or by Integer or Long key, BuffMonitorRow by order or isActive, TargetEntry by
 * score, RawEvent by timestampMs, and File by lastModified. Each branch casts both arguments to
 * the type it expects, so a comparator must only be handed elements of its kind's type.
 */
package app.binary;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    // selects which ordering this comparator applies
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Cases 0, 3, 4 and the default pass second before first, which reverses the order
                // that passing first before second would give on the same values.
                return ComparisonsKt.compareValues(((String) ((Map.Entry) second).getKey()).length(), ((String) ((Map.Entry) first).getKey()).length());
            case 1:
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) first).getKey(), (Integer) ((Map.Entry) second).getKey());
            case 2:
                return ComparisonsKt.compareValues(((BuffMonitorRow) first).order, ((BuffMonitorRow) second).order);
            case 3:
                return ComparisonsKt.compareValues(((TargetEntry) second).score, ((TargetEntry) first).score);
            case 4:
                return ComparisonsKt.compareValues(((BuffMonitorRow) second).isActive, ((BuffMonitorRow) first).isActive);
            case 5:
                return ComparisonsKt.compareValues((Long) ((Map.Entry) first).getKey(), (Long) ((Map.Entry) second).getKey());
            case 6:
                return ComparisonsKt.compareValues(((RawEvent) first).timestampMs, ((RawEvent) second).timestampMs);
            default:
                return ComparisonsKt.compareValues(((File) second).lastModified(), ((File) first).lastModified());
        }
    }
}
