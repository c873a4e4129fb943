/*
 * Pairs two integer tallies with a list of buy entries as a value object. Equality checks both
 * integers and then the lists element by element, and the hash folds the same three parts in that
 * order.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class BuyState {
    public final int count;
    public final int consumed;
    public final ArrayList buyEntries;

    public BuyState(int count, int consumed, ArrayList buyEntries) {
        this.count = count;
        this.consumed = consumed;
        this.buyEntries = buyEntries;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this object's
     * equality and hash.
     */
    public final List getBuyEntries() {
        return buyEntries;
    }

    public final int getConsumed() {
        return consumed;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BuyState)) return false;
        BuyState o = (BuyState) other;
        if (count != o.count) return false;
        if (consumed != o.consumed) return false;
        // buyEntries must not be null, since both equals and hashCode call its methods directly.
        return buyEntries.equals(o.buyEntries);
    }

    public final int hashCode() {
        int r = Integer.hashCode(count) * 31;
        r = app.util.HashUtils.mixInt(consumed, r, 31);
        return buyEntries.hashCode() + r;
    }

    public final String toString() {
        return "P19(count=" + count + ", consumed=" + consumed + ", buyEntries=" + buyEntries + ')';
    }
}
