/*
 * Immutable holder for a count, a consumed total and two lists of entries, with value equality.
 * equals and hashCode delegate to the lists, so two states are equal only when both lists hold
 * equal elements in the same order. The lists are stored and returned as passed, so changes made
 * through the getters also change equality and the hash.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

import app.util.HashUtils;

public final class PurchaseState {
    public final int count;
    public final int consumed;
    public final ArrayList buyEntries;
    public final ArrayList buyRestrictGroupEntries;

    public PurchaseState(int count, int consumed, ArrayList buyEntries, ArrayList buyRestrictGroupEntries) {
        this.count = count;
        this.consumed = consumed;
        this.buyEntries = buyEntries;
        this.buyRestrictGroupEntries = buyRestrictGroupEntries;
    }

    public final List getBuyEntries() {
        return this.buyEntries;
    }

    public final List getBuyRestrictGroupEntries() {
        return this.buyRestrictGroupEntries;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PurchaseState)) return false;
        PurchaseState p = (PurchaseState) obj;
        if (this.count != p.count) return false;
        if (this.consumed != p.consumed) return false;
        return this.buyEntries.equals(p.buyEntries) && this.buyRestrictGroupEntries.equals(p.buyRestrictGroupEntries);
    }

    @Override
    public final int hashCode() {
        // Combines count, consumed and then both list hashes in field order, with a multiplier of
        // 31 between steps.
        int hash = Integer.hashCode(this.count) * 31;
        hash = HashUtils.mixInt(this.consumed, hash, 31);
        hash = (this.buyEntries.hashCode() + hash) * 31;
        return this.buyRestrictGroupEntries.hashCode() + hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P18(count=").append(this.count)
                .append(", consumed=").append(this.consumed)
                .append(", buyEntries=").append(this.buyEntries)
                .append(", buyRestrictGroupEntries=").append(this.buyRestrictGroupEntries)
                .append(")");
        return sb.toString();
    }
}
