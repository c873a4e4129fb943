/*
 * Identifies a skill by user, target, skill index and dot flag, and is usable as a hash key.
 * Equality and the hash cover all four fields, so dot and non-dot entries for the same skill stay
 * separate.
 */
package app.binary;

public final class SkillKey {
    public final long userId;
    public final long targetId;
    public final int skillIndex;
    public final boolean isDot;

    /**
     * The parameters start with skillIndex, unlike the field order, so callers must pass arguments
     * as skillIndex, userId, targetId, isDot.
     */
    public SkillKey(int skillIndex, long userId, long targetId, boolean isDot) {
        this.userId = userId;
        this.targetId = targetId;
        this.skillIndex = skillIndex;
        this.isDot = isDot;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SkillKey)) return false;
        SkillKey o = (SkillKey) other;
        if (userId != o.userId) return false;
        if (targetId != o.targetId) return false;
        if (skillIndex != o.skillIndex) return false;
        return isDot == o.isDot;
    }

    public int hashCode() {
        int r = Long.hashCode(userId) * 31;
        r = app.util.HashUtils.mixLong(r, 31, targetId);
        r = app.util.HashUtils.mixInt(skillIndex, r, 31);
        return Boolean.hashCode(isDot) + r;
    }

    public String toString() {
        return "SkillKey(userId=" + userId + ", targetId=" + targetId + ", skillIndex=" + skillIndex + ", isDot=" + isDot + ')';
    }
}
