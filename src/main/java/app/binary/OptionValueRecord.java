/*
 * Holds an option id, a long value and an int nextOffset as one value; equality, hashing and the
 * text form use all three fields.
 */
package app.binary;

import app.util.HashUtils;

public final class OptionValueRecord {
    public final int option;
    public final long value;
    public final int nextOffset;

    /**
     * Takes nextOffset before value, unlike the field order, so callers pass (option, nextOffset,
     * value).
     */
    public OptionValueRecord(int option, int nextOffset, long value) {
        this.option = option;
        this.value = value;
        this.nextOffset = nextOffset;
    }

    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof OptionValueRecord)) {
            return false;
        }

        if(this.option != ((OptionValueRecord)other).option) {
            return false;
        }
        if(this.value != ((OptionValueRecord)other).value) {
            return false;
        }

        return this.nextOffset == ((OptionValueRecord)other).nextOffset ? true : false;
    }

    public final int hashCode() {
        // Combines the option hash times 31 with value through HashUtils.mixLong, then adds the
        // nextOffset hash.
        return HashUtils.mixLong(Integer.hashCode(this.option) * 0x1F, 0x1F, this.value) + Integer.hashCode(this.nextOffset);
    }

    public final String toString() {
        return "P49(option=" + this.option + ", value=" + this.value + ", nextOffset=" + this.nextOffset + ")";
    }
}
