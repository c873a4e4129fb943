/*
 * Immutable slot record holding an index, a level and a label.
 */
package app.binary;

public final class SlotInfo {
    public final int index;
    public final int level;
    public final String label;

    public SlotInfo(int index, int level, long value, String label) {
        this.index = index;
        this.level = level;
        this.label = label;
    }
}
