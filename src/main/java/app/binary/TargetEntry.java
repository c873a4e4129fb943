/*
 * One user target in the target picker: its id, the label shown for it, the score it is ranked by
 * (its total damage) and whether it is the player's own character.
 */
package app.binary;

public final class TargetEntry {
    public final long id;
    public final String label;
    /** Total damage of the target; the list is sorted by it, highest first. */
    public final long score;
    public final boolean isSelf;

    public TargetEntry(long id, String label, long score, boolean isSelf) {
        this.id = id;
        this.label = label;
        this.score = score;
        this.isSelf = isSelf;
    }
}
