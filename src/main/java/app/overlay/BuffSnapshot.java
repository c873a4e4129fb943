/*
 * One target's buff totals, ordered by EntryComparator with the largest total first.
 */
package app.overlay;

public final class BuffSnapshot {
    /** Total the ordering compares. */
    public long total;
}
