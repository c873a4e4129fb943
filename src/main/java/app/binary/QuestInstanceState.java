/*
 * Holds one quest instance's ids and reward flag as a value compared on all three fields.
 */
package app.binary;

public final class QuestInstanceState {
    public final boolean isRewarded;
    public final long questInstanceId;
    public final long questStaticDataId;

    public QuestInstanceState(long questInstanceId, long questStaticDataId, boolean isRewarded) {
        this.questInstanceId = questInstanceId;
        this.questStaticDataId = questStaticDataId;
        this.isRewarded = isRewarded;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuestInstanceState)) {
            return false;
        }
        QuestInstanceState questInstanceState = (QuestInstanceState) obj;
        if (this.questInstanceId != questInstanceState.questInstanceId) {
            return false;
        }
        if (this.questStaticDataId != questInstanceState.questStaticDataId) {
            return false;
        }
        return this.isRewarded == questInstanceState.isRewarded;
    }

    @Override
    public final int hashCode() {
        // Hashes questInstanceId scaled by 31, combines it with questStaticDataId through
        // HashUtils.mixLong, and then adds the reward flag's hash.
        return Boolean.hashCode(this.isRewarded) + app.util.HashUtils.mixLong(Long.hashCode(this.questInstanceId) * 31, 31, this.questStaticDataId);
    }

    @Override
    public final String toString() {
        // Prints under the label P31, not the class name.
        return "P31(questInstanceId=" + this.questInstanceId + ", questStaticDataId=" + this.questStaticDataId + ", isRewarded=" + this.isRewarded + ")";
    }
}
