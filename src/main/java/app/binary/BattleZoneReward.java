/*
 * Holds a battle zone sheet id, a reward count and an int nextOffset as one value. Equality and
 * hashing use all three fields.
 */
package app.binary;

import app.util.HashUtils;

public final class BattleZoneReward {
    public final int battleZoneSheetId;
    public final int rewardCount;
    public final int nextOffset;

    public BattleZoneReward(int battleZoneSheetId, int rewardCount, int nextOffset) {
        this.battleZoneSheetId = battleZoneSheetId;
        this.rewardCount = rewardCount;
        this.nextOffset = nextOffset;
    }

    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof BattleZoneReward)) {
            return false;
        }
        if(this.battleZoneSheetId != ((BattleZoneReward)other).battleZoneSheetId) {
            return false;
        }
        if(this.rewardCount != ((BattleZoneReward)other).rewardCount) {
            return false;
        }
        return this.nextOffset == ((BattleZoneReward)other).nextOffset ? true : false;
    }

    public final int hashCode() {
        // Multiplies the sheet id hash by 31 and mixes it with rewardCount through
        // HashUtils.mixInt, then adds the nextOffset hash. Every input comes from a compared
        // field, so equal objects get equal hashes.
        return HashUtils.mixInt(this.rewardCount, Integer.hashCode(this.battleZoneSheetId) * 0x1F, 0x1F) + Integer.hashCode(this.nextOffset);
    }

    public final String toString() {
        return "P23(battleZoneSheetId=" + this.battleZoneSheetId + ", rewardCount=" + this.rewardCount + ", nextOffset=" + this.nextOffset + ")";
    }
}
