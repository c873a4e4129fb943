/*
 * Composite key of a user id and a target id; two keys are equal only when both ids match, so it
 * can serve as a hash map or set key.
 */
package app.binary;

public final class UserTargetKey {
    public final long userId;
    public final long targetId;

    public UserTargetKey(long userId, long targetId) {
        this.userId = userId;
        this.targetId = targetId;
    }

    public final boolean equals(Object other) {
        if(((Object)this) == other) {
            return true;
        }
        if(!(other instanceof UserTargetKey)) {
            return false;
        }
        UserTargetKey that = (UserTargetKey)other;
        if(this.userId != that.userId) {
            return false;
        }
        return this.targetId == that.targetId ? true : false;
    }

    public final int hashCode() {
        // Example: userId 1 and targetId 2 give 1*31+2 = 33, because Long.hashCode of a small
        // non-negative long is the value itself.
        return Long.hashCode(this.userId) * 0x1F + Long.hashCode(this.targetId);
    }

    public final String toString() {
        return "UserTargetKey(userId=" + this.userId + ", targetId=" + this.targetId + ")";
    }
}
