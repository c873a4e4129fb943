/*
 * Pairs an ordered map of entries with a consumed total. Equality uses map equality, which ignores
 * insertion order, plus the total.
 */
package app.binary;

import java.util.LinkedHashMap;

public final class ConsumedLedger {
    public final LinkedHashMap entries;
    public final int consumed;

    public ConsumedLedger(LinkedHashMap entries, int consumed) {
        this.entries = entries;
        this.consumed = consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConsumedLedger)) return false;
        ConsumedLedger l = (ConsumedLedger) obj;
        return this.entries.equals(l.entries) && this.consumed == l.consumed;
    }

    @Override
    public final int hashCode() {
        int hash = this.entries.hashCode();
        // For example, a map hash of 10 and consumed 3 give 10*31+3 = 313.
        return hash * 31 + this.consumed;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P45(entries=").append(this.entries)
                .append(", consumed=").append(this.consumed)
                .append(")");
        return sb.toString();
    }
}
