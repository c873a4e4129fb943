/*
 * Immutable value holder for a usage snapshot: an offset, character and account reset times in
 * Unix milliseconds, daily and weekly lists, and consumed and score counts. equals and hashCode
 * cover all seven fields, so two snapshots built from the same data compare equal and can serve as
 * map keys.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class UsageStatus {

    public final int offset;
    public final long characterResetTimeUnixMs;
    public final long accountResetTimeUnixMs;
    /**
     * getDaily and getWeekly hand out these same list objects, so a change made through a getter
     * alters this snapshot and its hash.
     */
    public final ArrayList daily;
    public final ArrayList weekly;
    public final int consumed;
    public final int score;

    public UsageStatus(int offset, long characterResetTimeUnixMs, long accountResetTimeUnixMs,
                       ArrayList daily, ArrayList weekly, int consumed, int score) {
        this.offset = offset;
        this.characterResetTimeUnixMs = characterResetTimeUnixMs;
        this.accountResetTimeUnixMs = accountResetTimeUnixMs;
        this.daily = daily;
        this.weekly = weekly;
        this.consumed = consumed;
        this.score = score;
    }

    public final long getAccountResetTimeUnixMs() {
        return accountResetTimeUnixMs;
    }

    public final long getCharacterResetTimeUnixMs() {
        return characterResetTimeUnixMs;
    }

    public final int getConsumed() {
        return consumed;
    }

    public final List getDaily() {
        return daily;
    }

    public final List getWeekly() {
        return weekly;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UsageStatus)) return false;
        UsageStatus that = (UsageStatus) other;
        if (this.offset != that.offset) return false;
        if (!(this.characterResetTimeUnixMs == that.characterResetTimeUnixMs)) return false;
        if (!(this.accountResetTimeUnixMs == that.accountResetTimeUnixMs)) return false;
        // Lists compare element by element in order; daily and weekly must be non-null, since
        // equals and hashCode call methods on them.
        if (!this.daily.equals(that.daily)) return false;
        if (!this.weekly.equals(that.weekly)) return false;
        if (this.consumed != that.consumed) return false;
        return this.score == that.score;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in order with multiplier 31, and Long.hashCode mixes the high and low
        // 32 bits of each timestamp.
        int result = Integer.hashCode(this.offset);
        result = result * 31 + Long.hashCode(this.characterResetTimeUnixMs);
        result = result * 31 + Long.hashCode(this.accountResetTimeUnixMs);
        result = result * 31 + this.daily.hashCode();
        result = result * 31 + this.weekly.hashCode();
        result = result * 31 + Integer.hashCode(this.consumed);
        result = result * 31 + Integer.hashCode(this.score);
        return result;
    }

    @Override
    public final String toString() {
        return "P29(offset=" + this.offset +
                ", characterResetTimeUnixMs=" + this.characterResetTimeUnixMs +
                ", accountResetTimeUnixMs=" + this.accountResetTimeUnixMs +
                ", daily=" + this.daily +
                ", weekly=" + this.weekly +
                ", consumed=" + this.consumed +
                ", score=" + this.score +
                ")";
    }
}
