/*
 * Immutable record of one quest instance, holding its instance id, static data id, reward flag and
 * consumed count; equals and hashCode use all four fields.
 */
package app.binary;

import app.util.HashUtils;

public final class Packet32Record {
    public final long questInstanceId;
    public final long questStaticDataId;
    public final boolean isRewarded;
    public final int consumed;

    /**
     * The consumed count is the first argument even though it is declared as the last field.
     */
    public Packet32Record(int consumed, long questInstanceId, long questStaticDataId, boolean isRewarded) {
        this.questInstanceId = questInstanceId;
        this.questStaticDataId = questStaticDataId;
        this.isRewarded = isRewarded;
        this.consumed = consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Packet32Record)) {
            return false;
        }
        Packet32Record packet32Record = (Packet32Record) obj;
        // Fields are checked one at a time and the first mismatch returns false, so equal instance
        // and static ids still differ when the flag or the count differs.
        if (questInstanceId != packet32Record.questInstanceId) {
            return false;
        }
        if (questStaticDataId != packet32Record.questStaticDataId) {
            return false;
        }
        if (isRewarded != packet32Record.isRewarded) {
            return false;
        }
        return consumed == packet32Record.consumed;
    }

    @Override
    public final int hashCode() {
        // The hash starts from the instance id, folds in the static id through HashUtils, then
        // adds the flag and finally the count.
        int hashCode = HashUtils.mixLong(Long.hashCode(questInstanceId) * 31, 31, questStaticDataId);
        int i = (Boolean.hashCode(isRewarded) + hashCode) * 31;
        return Integer.hashCode(consumed) + i;
    }

    @Override
    public final String toString() {
        return "P32(questInstanceId=" + questInstanceId + ", questStaticDataId=" + questStaticDataId
                + ", isRewarded=" + isRewarded + ", consumed=" + consumed + ")";
    }
}
