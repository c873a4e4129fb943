/*
 * Pairs an array of long values with an int count named consumed. The constructor keeps the
 * caller's array, and getValues returns that same array, so an edit made through either side is
 * seen by the other.
 */
package app.binary;

import java.util.Arrays;

public final class ValueSlice {
    public final int consumed;
    public final long[] values;

    public ValueSlice(long[] values, int consumed) {
        this.values = values;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    public final long[] getValues() {
        return this.values;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValueSlice)) {
            return false;
        }
        ValueSlice valueSlice = (ValueSlice) other;
        if (!this.values.equals(valueSlice.values) || this.consumed != valueSlice.consumed) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is built from the array contents via Arrays.hashCode, then combined with
        // consumed.
        return Integer.hashCode(this.consumed) + (Arrays.hashCode(this.values) * 31);
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the array contents, and the debug string labels instances P02.
        String arrays = Arrays.toString(this.values);
        StringBuilder sb = new StringBuilder();
        sb.append("P02(values=");
        sb.append(arrays);
        sb.append(", consumed=");
        sb.append(this.consumed);
        sb.append(")");
        return sb.toString();
    }
}
