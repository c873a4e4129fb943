/*
 * Immutable pair of a target id and an int active value, equal only when both match. The hash is
 * 31 times the targetId hash plus active. For example, targetId 2 with active 1 gives 2*31+1 = 63.
 */
package app.binary;

public final class BreakRow {

    public final long targetId;
    public final int active;

    /**
     * The constructor takes active before targetId, the reverse of the field order.
     */
    public BreakRow(int active, long targetId) {
        this.targetId = targetId;
        this.active = active;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BreakRow)) {
            return false;
        }
        BreakRow row = (BreakRow) other;
        if (this.targetId != row.targetId) {
            return false;
        }
        return this.active == row.active;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.active) + (Long.hashCode(this.targetId) * 31);
    }

    @Override
    public final String toString() {
        return "BreakRow(targetId=" + this.targetId + ", active=" + this.active + ")";
    }
}
