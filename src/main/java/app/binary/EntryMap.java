/*
 * Pairs a LinkedHashMap of entries with an int consumed count, and equals on both. Map equality
 * ignores insertion order, so two instances holding the same mappings in different orders are
 * equal and hash alike.
 */
package app.binary;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntryMap {
    public final LinkedHashMap entries;
    public final int consumed;

    public EntryMap(LinkedHashMap entries, int consumed) {
        this.entries = entries;
        this.consumed = consumed;
    }

    /**
     * Returns the stored map itself, so changing it also changes this object's equality and hash.
     */
    public final Map getEntries() {
        return this.entries;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EntryMap)) {
            return false;
        }
        EntryMap that = (EntryMap) other;
        if (!this.entries.equals(that.entries)) {
            return false;
        }
        return this.consumed == that.consumed;
    }

    @Override
    public final int hashCode() {
        int hash = this.entries.hashCode();
        // For example, an empty map (hash 0) with consumed 6 hashes to 6.
        return (hash * 31) + this.consumed;
    }

    @Override
    public final String toString() {
        return "P43(entries=" + this.entries + ", consumed=" + this.consumed + ")";
    }
}
