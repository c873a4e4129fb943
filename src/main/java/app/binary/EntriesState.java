/*
 * Immutable pair of an ordered entries map and a consumed count, compared by value.
 */
package app.binary;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntriesState {
    public final LinkedHashMap entries;
    public final int consumed;

    /**
     * The LinkedHashMap is stored as given. Its insertion order and any later changes by the
     * caller show through getEntries and affect equals and hashCode.
     */
    public EntriesState(LinkedHashMap entries, int consumed) {
        this.entries = entries;
        this.consumed = consumed;
    }

    public final Map getEntries() {
        return this.entries;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntriesState that)) {
            return false;
        }
        return entries.equals(that.entries)
                && consumed == that.consumed;
    }

    @Override
    public final int hashCode() {
        int result = entries.hashCode();
        result = 31 * result + Integer.hashCode(consumed);
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P42.
        return "P42("
                + "entries=" + entries + ", "
                + "consumed=" + consumed
                + ")";
    }
}
