/*
 * Orders entries of id to BuffSnapshot, pinning one target id to the top and then ranking by
 * total, largest first.
 */
package app.overlay;

import java.util.Comparator;
import java.util.Map;

public final class EntryComparator implements Comparator<Map.Entry<Long, BuffSnapshot>> {
    public final int sortMode;
    public final long targetKey;

    public EntryComparator(int sortMode, long targetKey) {
        this.sortMode = sortMode;
        this.targetKey = targetKey;
    }

    @Override
    public int compare(Map.Entry<Long, BuffSnapshot> left, Map.Entry<Long, BuffSnapshot> right) {
        // The entry matching the target key always sorts first.
        final boolean leftTarget = targetKey > 0L && left.getKey().longValue() == targetKey;
        // A targetKey of zero or less disables pinning, since both flags stay false.
        final boolean rightTarget = targetKey > 0L && right.getKey().longValue() == targetKey;
        if (leftTarget != rightTarget) {
            return leftTarget ? -1 : 1;
        }
        if (sortMode == 0) {
            return Long.compare(right.getValue().total, left.getValue().total);
        }
        // Other modes break total ties by ascending key: equal totals with keys 7 and 3 put 3
        // first. Mode 0 leaves such entries equal.
        int result = Long.compare(right.getValue().total, left.getValue().total);
        return result == 0 ? Long.compare(left.getKey().longValue(), right.getKey().longValue()) : result;
    }
}
