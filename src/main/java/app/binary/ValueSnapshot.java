/*
 * Immutable pair of an insertion-ordered map of values and a consumed count, compared by both
 * fields, with toString labelled P34.
 */
package app.binary;

import java.util.LinkedHashMap;

public final class ValueSnapshot {
    public final LinkedHashMap values;
    public final int consumed;

    public ValueSnapshot(LinkedHashMap values, int consumed) {
        this.values = values;
        this.consumed = consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValueSnapshot)) {
            return false;
        }
        ValueSnapshot other = (ValueSnapshot) obj;
        if (!this.values.equals(other.values) || this.consumed != other.consumed) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Result is 31 * values.hashCode() + consumed. Map equality and hashing ignore insertion
        // order, so snapshots holding the same entries in a different order are equal.
        return Integer.hashCode(this.consumed) + (this.values.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "P34(values=" + this.values + ", consumed=" + this.consumed + ")";
    }
}
