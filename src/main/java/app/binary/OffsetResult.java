/*
 * Immutable pair of two ints, consumed and nextOffset, compared by value.
 */
package app.binary;

public final class OffsetResult {
    public final int consumed;
    public final int nextOffset;

    public OffsetResult(int consumed, int nextOffset) {
        this.consumed = consumed;
        this.nextOffset = nextOffset;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OffsetResult)) {
            return false;
        }
        OffsetResult result = (OffsetResult) obj;
        if (this.consumed != result.consumed) {
            return false;
        }
        return this.nextOffset == result.nextOffset;
    }

    @Override
    public final int hashCode() {
        // For example, consumed 2 and nextOffset 5 give 2 × 31 + 5 = 67, since Integer.hashCode
        // returns the int itself.
        int result = Integer.hashCode(this.consumed) * 31;
        return Integer.hashCode(this.nextOffset) + result;
    }

    @Override
    public final String toString() {
        return "P26(consumed=" + this.consumed + ", nextOffset=" + this.nextOffset + ")";
    }
}
