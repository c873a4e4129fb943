/*
 * Immutable value holding an item code, a buy count and the last buy time in Unix milliseconds.
 * equals compares all three fields, and hashCode is built from the same three, so equal records
 * hash the same. The constructor takes count, time and then code, which differs from the field
 * order.
 */
package app.binary;

import app.util.HashUtils;

public final class BuyRecord {
    public final String itemCode;
    public final int buyCount;
    public final long lastBuyTimeUnixMs;

    /**
     * Argument order is count, timestamp, code; a swapped int and long would still compile, so
     * check call sites.
     */
    public BuyRecord(int buyCount, long lastBuyTimeUnixMs, String itemCode) {
        this.itemCode = itemCode;
        this.buyCount = buyCount;
        this.lastBuyTimeUnixMs = lastBuyTimeUnixMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BuyRecord)) return false;
        BuyRecord other = (BuyRecord) obj;
        // itemCode must not be null, or equals and hashCode throw NullPointerException.
        return itemCode.equals(other.itemCode)
            && buyCount == other.buyCount
            && lastBuyTimeUnixMs == other.lastBuyTimeUnixMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(lastBuyTimeUnixMs)
            + ((HashUtils.mixInt(buyCount, itemCode.hashCode() * 31, 31)));
    }

    @Override
    public final String toString() {
        return "P21(itemCode=" + itemCode
            + ", buyCount=" + buyCount
            + ", lastBuyTimeUnixMs=" + lastBuyTimeUnixMs + ")";
    }
}
