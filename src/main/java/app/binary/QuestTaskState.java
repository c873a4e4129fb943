/*
 * Immutable record of one quest task for a character, identified by character key, quest instance
 * id, static data id, task key and reward flag. equals and hashCode both use all five fields, so
 * equal states hash alike and can serve as map keys or set members.
 */
package app.binary;

import app.util.HashUtils;

public final class QuestTaskState {
    public final String characterKey;
    public final long questInstanceId;
    public final long questStaticDataId;
    public final String taskKey;
    public final boolean isRewarded;

    public QuestTaskState(String characterKey, long questInstanceId, long questStaticDataId, String taskKey, boolean isRewarded) {
        this.characterKey = characterKey;
        this.questInstanceId = questInstanceId;
        this.questStaticDataId = questStaticDataId;
        this.taskKey = taskKey;
        this.isRewarded = isRewarded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuestTaskState)) return false;
        QuestTaskState other = (QuestTaskState) o;
        return characterKey.equals(other.characterKey)
                && questInstanceId == other.questInstanceId
                && questStaticDataId == other.questStaticDataId
                && taskKey.equals(other.taskKey)
                && isRewarded == other.isRewarded;
    }

    @Override
    public int hashCode() {
        // Starts from characterKey's hash times 31, mixes in questInstanceId, then
        // questStaticDataId, then taskKey with factor 31, and adds the reward flag's Boolean hash
        // last.
        return HashUtils.mixString(HashUtils.mixLong(HashUtils.mixLong(characterKey.hashCode() * 31, 31, questInstanceId), 31, questStaticDataId), 31, taskKey) + Boolean.hashCode(isRewarded);
    }

    @Override
    public String toString() {
        return "P09(characterKey=" + characterKey + ", questInstanceId=" + questInstanceId + ", questStaticDataId=" + questStaticDataId + ", taskKey=" + taskKey + ", isRewarded=" + isRewarded + ")";
    }
}
