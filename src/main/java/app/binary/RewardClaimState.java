/*
 * Immutable record of claim progress for one sheetId: a current count and whether the reward was
 * received. Equality, hashing and toString all cover the three fields, so two states with the same
 * values are interchangeable as map keys or set members.
 */
package app.binary;

public final class RewardClaimState {
    /**
     * currentCount has no range check and is stored exactly as given.
     */
    public final int currentCount;
    public final int sheetId;
    public final boolean rewardReceived;

    public RewardClaimState(int sheetId, int currentCount, boolean rewardReceived) {
        this.sheetId = sheetId;
        this.currentCount = currentCount;
        this.rewardReceived = rewardReceived;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RewardClaimState)) {
            return false;
        }
        RewardClaimState rewardClaimState = (RewardClaimState) other;
        if (this.sheetId != rewardClaimState.sheetId) {
            return false;
        }
        if (this.currentCount != rewardClaimState.currentCount) {
            return false;
        }
        if (this.rewardReceived != rewardClaimState.rewardReceived) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.rewardReceived) + app.util.HashUtils.mixInt(this.currentCount, Integer.hashCode(this.sheetId) * 31, 31);
    }

    @Override
    public final String toString() {
        // Log output labels instances P28 rather than RewardClaimState, so search logs for that
        // prefix.
        StringBuilder sb = new StringBuilder("P28(sheetId=");
        sb.append(this.sheetId);
        sb.append(", currentCount=");
        sb.append(this.currentCount);
        sb.append(", rewardReceived=");
        sb.append(this.rewardReceived);
        sb.append(")");
        return sb.toString();
    }
}
