/*
 * Immutable record of a trade check for one sheetId: whether trading is allowed, a count, and two
 * int values named consumed and nextOffset. It does nothing beyond field-wise equality, hashing
 * and a debug string, so two instances built from the same five values are interchangeable as map
 * keys or set members.
 */
package app.binary;

public final class TradeStatus {
    public final boolean canTrade;
    public final int canTradeCount;
    public final int consumed;
    public final int nextOffset;
    public final int sheetId;

    public TradeStatus(boolean canTrade, int sheetId, int canTradeCount, int consumed, int nextOffset) {
        this.sheetId = sheetId;
        this.canTrade = canTrade;
        this.canTradeCount = canTradeCount;
        this.consumed = consumed;
        this.nextOffset = nextOffset;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TradeStatus)) {
            return false;
        }
        TradeStatus tradeStatus = (TradeStatus) other;
        // Every field must match, so statuses that differ only in canTrade, or only in one count,
        // are unequal.
        if (this.sheetId != tradeStatus.sheetId || this.canTrade != tradeStatus.canTrade || this.canTradeCount != tradeStatus.canTradeCount || this.consumed != tradeStatus.consumed || this.nextOffset != tradeStatus.nextOffset) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.nextOffset) + app.util.HashUtils.mixInt(this.consumed, app.util.HashUtils.mixInt(this.canTradeCount, (Boolean.hashCode(this.canTrade) + (Integer.hashCode(this.sheetId) * 31)) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        // Log output labels instances P27 rather than TradeStatus, so search logs for that prefix.
        return "P27(sheetId=" + this.sheetId + ", canTrade=" + this.canTrade + ", canTradeCount=" + this.canTradeCount + ", consumed=" + this.consumed + ", nextOffset=" + this.nextOffset + ")";
    }
}
