/*
 * Immutable pair of a user id and a filled count, with value equality and a readable toString.
 */
package app.binary;

public final class AwakeningRow {
    public final long userId;
    public final int filled;

    /**
     * Takes filled first and userId second, the reverse of the field order.
     */
    public AwakeningRow(int filled, long userId) {
        this.userId = userId;
        this.filled = filled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AwakeningRow that)) {
            return false;
        }
        return userId == that.userId
                && filled == that.filled;
    }

    @Override
    public final int hashCode() {
        // The hash combines userId, then filled, with multiplier 31, matching the fields that
        // equals compares.
        int result = Long.hashCode(userId);
        result = 31 * result + Integer.hashCode(filled);
        return result;
    }

    @Override
    public final String toString() {
        return "AwakeningRow("
                + "userId=" + userId + ", "
                + "filled=" + filled
                + ")";
    }
}
