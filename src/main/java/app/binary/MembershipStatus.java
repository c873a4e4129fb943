/*
 * Immutable membership status made of a count, a consumed amount and an active-membership flag.
 * The constructor takes them in the order count, consumed, flag, and equality requires all three
 * to match.
 */
package app.binary;

public final class MembershipStatus {
    public final boolean hasActiveMembership;
    public final int consumed;
    public final int count;

    public MembershipStatus(int count, int consumed, boolean hasActiveMembership) {
        this.count = count;
        this.hasActiveMembership = hasActiveMembership;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    public final boolean hasActiveMembership() {
        return this.hasActiveMembership;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MembershipStatus)) {
            return false;
        }
        MembershipStatus status = (MembershipStatus) other;
        if (this.count != status.count) {
            return false;
        }
        if (this.hasActiveMembership != status.hasActiveMembership) {
            return false;
        }
        return this.consumed == status.consumed;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.count) * 31;
        // The hash is ((31*count + flag hash) * 31) + consumed, where Boolean.hashCode gives 1231
        // for true and 1237 for false. For example, count 1, active, consumed 4 gives
        // (31+1231)*31+4 = 39126.
        return Integer.hashCode(this.consumed) + ((Boolean.hashCode(this.hasActiveMembership) + hash) * 31);
    }

    @Override
    public final String toString() {
        // The printed label is P17, and fields appear in the order count, flag, consumed.
        return "P17(" +
                "count=" + this.count + ", hasActiveMembership=" +
                this.hasActiveMembership + ", consumed=" + this.consumed + ")";
    }
}
