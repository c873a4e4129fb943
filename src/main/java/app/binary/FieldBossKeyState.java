/*
 * Pairs an insertion-ordered set of field boss keys with a consumed count so both can be returned
 * as one value. Equality and hashing use both fields. Two states match when their key sets hold
 * the same elements, in any order, and their counts agree.
 */
package app.binary;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FieldBossKeyState {
    public final LinkedHashSet fieldBossKeys;
    public final int consumed;

    public FieldBossKeyState(LinkedHashSet fieldBossKeys, int consumed) {
        this.fieldBossKeys = fieldBossKeys;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    /**
     * Returns the stored set instance itself, so changes made through it alter this state and its
     * hash.
     */
    public final Set getFieldBossKeys() {
        return this.fieldBossKeys;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FieldBossKeyState) {
                FieldBossKeyState that = (FieldBossKeyState)other;
                if (!this.fieldBossKeys.equals(that.fieldBossKeys) || this.consumed != that.consumed) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public final int hashCode() {
        // Uses the usual 31-multiplier combination; for example, a set hash of 2 and consumed 3
        // give 2*31+3 = 65.
        return this.fieldBossKeys.hashCode() * 31 + Integer.hashCode(this.consumed);
    }

    public final String toString() {
        return "P22(fieldBossKeys=" + this.fieldBossKeys + ", consumed=" + this.consumed + ")";
    }
}
