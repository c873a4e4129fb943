/*
 * Immutable pair of an available reward count and a consumed count, exposed through getters and
 * compared by both fields. The constructor's rewardCount argument fills availableRewardCount.
 * toString prints that count under the key monsterSummonCircleAvailableRewardCount with a P35
 * label.
 */
package app.binary;

public final class RewardSummary {
    public final int availableRewardCount;
    public final int consumed;

    public RewardSummary(int rewardCount, int consumed) {
        this.availableRewardCount = rewardCount;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    public final int getAvailableRewardCount() {
        return this.availableRewardCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RewardSummary)) {
            return false;
        }
        RewardSummary other = (RewardSummary) o;
        if (this.availableRewardCount != other.availableRewardCount) {
            return false;
        }
        return this.consumed == other.consumed;
    }

    @Override
    public final int hashCode() {
        int h = Integer.hashCode(this.availableRewardCount);
        // Result is 31 * availableRewardCount + consumed, so counts 2 and 3 give 2 * 31 + 3 = 65.
        return Integer.hashCode(this.consumed) + (h * 31);
    }

    @Override
    public final String toString() {
        return "P35(monsterSummonCircleAvailableRewardCount=" + this.availableRewardCount + ", consumed=" + this.consumed + ")";
    }
}
