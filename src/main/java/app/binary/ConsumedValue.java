/*
 * Wraps one long value with value equality. A fixed 8 is folded into the hash and also printed by
 * toString as consumed=8, so the consumed count is constant rather than stored.
 */
package app.binary;

public final class ConsumedValue {

    public final long value;

    public ConsumedValue(long value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConsumedValue)) {
            return false;
        }
        ConsumedValue that = (ConsumedValue) other;
        return this.value == that.value;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(8) + (Long.hashCode(this.value) * 31);
    }

    @Override
    public final String toString() {
        return "P16(value=" + this.value + ", consumed=8)";
    }
}
