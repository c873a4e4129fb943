/*
 * The kept part of a record's curve table: its twenty values, its six slot values and three
 * counts. The arrays are stored as given.
 */
package app.binary;

public final class ParamSet {
    /** The table's twenty values. */
    public final long[] values;
    /** The six slot values. */
    public final long[] slots;
    public final int slotCount;
    public final int rowCount;
    public final int columnCount;

    public ParamSet(long[] values, long[] slots, int slotCount, int rowCount, int columnCount) {
        this.values = values;
        this.slots = slots;
        this.slotCount = slotCount;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }
}
