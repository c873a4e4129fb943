/*
 * Key of one buff for one user in a second's buff counts: the buff's position in the buff label
 * table and the user id. Two keys are equal when both parts match, so it can serve as a hash map
 * key.
 */
package app.binary;

public final class BuffKey {
    /** Position of the buff in the report's buff label table ("bt"). */
    public final int buffIndex;
    public final long userId;

    public BuffKey(int buffIndex, long userId) {
        this.buffIndex = buffIndex;
        this.userId = userId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BuffKey)) {
            return false;
        }
        BuffKey that = (BuffKey) other;
        return this.buffIndex == that.buffIndex && this.userId == that.userId;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.buffIndex) * 31 + Long.hashCode(this.userId);
    }
}
