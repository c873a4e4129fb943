/*
 * Immutable buy-restriction record. It holds a restrict group id, the number of purchases counted
 * before restock and the last purchase time in Unix milliseconds, and two records are equal only
 * when all three match.
 */
package app.binary;

public final class BuyRestrictState {
    public final int buyRestrictGroupId;
    public final int buyCountBeforeRestock;
    public final long lastBuyTimeUnixMs;

    public BuyRestrictState(int buyRestrictGroupId, int buyCountBeforeRestock, long lastBuyTimeUnixMs) {
        this.buyRestrictGroupId = buyRestrictGroupId;
        this.buyCountBeforeRestock = buyCountBeforeRestock;
        this.lastBuyTimeUnixMs = lastBuyTimeUnixMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BuyRestrictState)) {
            return false;
        }
        BuyRestrictState that = (BuyRestrictState) obj;
        // Any one differing field makes the records unequal, including a one-millisecond
        // difference in lastBuyTimeUnixMs.
        if (buyRestrictGroupId != that.buyRestrictGroupId
                || buyCountBeforeRestock != that.buyCountBeforeRestock
                || lastBuyTimeUnixMs != that.lastBuyTimeUnixMs) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash combines the three fields with multiplier 31 in declaration order, the same
        // fields that equals compares.
        int result = Integer.hashCode(buyRestrictGroupId);
        result = 31 * result + Integer.hashCode(buyCountBeforeRestock);
        result = 31 * result + Long.hashCode(lastBuyTimeUnixMs);
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P41.
        return "P41("
                + "buyRestrictGroupId=" + buyRestrictGroupId + ", "
                + "buyCountBeforeRestock=" + buyCountBeforeRestock + ", "
                + "lastBuyTimeUnixMs=" + lastBuyTimeUnixMs
                + ")";
    }
}
