/*
 * Immutable record of one quest's reward state: static data id, reward time in Unix milliseconds,
 * clear and rewarded counts, and a consumed count, all five used by equals and hashCode.
 */
package app.binary;

import app.util.HashUtils;

public final class Packet33Record {
    public final long questStaticDataId;
    public final long rewardedTimeUnixMs;
    public final int clearCount;
    public final int rewardedCount;
    public final int consumed;

    public Packet33Record(long questStaticDataId, long rewardedTimeUnixMs, int clearCount, int rewardedCount,
            int consumed) {
        this.questStaticDataId = questStaticDataId;
        this.rewardedTimeUnixMs = rewardedTimeUnixMs;
        this.clearCount = clearCount;
        this.rewardedCount = rewardedCount;
        this.consumed = consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance returns true at once. Otherwise the type check and then all five
        // fields decide, and only a full match reaches the final true.
        if (this != obj) {
            if (!(obj instanceof Packet33Record)) {
                return false;
            }
            Packet33Record packet33Record = (Packet33Record) obj;
            if (this.questStaticDataId != packet33Record.questStaticDataId || this.rewardedTimeUnixMs != packet33Record.rewardedTimeUnixMs || this.clearCount != packet33Record.clearCount || this.rewardedCount != packet33Record.rewardedCount || this.consumed != packet33Record.consumed) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(questStaticDataId);
        // Folding runs static id, reward time, clear count, then rewarded count; the consumed hash
        // is added at the end without a further factor of 31.
        int i = HashUtils.mixLong(hashCode * 31, 31, rewardedTimeUnixMs);
        int i_2 = HashUtils.mixInt(clearCount, i, 31);
        int i_3 = HashUtils.mixInt(rewardedCount, i_2, 31);
        int i_4 = Integer.hashCode(consumed);
        return i_3 + i_4;
    }

    @Override
    public final String toString() {
        return "P33(questStaticDataId=" + questStaticDataId + ", rewardedTimeUnixMs=" + rewardedTimeUnixMs
                + ", clearCount=" + clearCount + ", rewardedCount=" + rewardedCount + ", consumed=" + consumed + ")";
    }
}
