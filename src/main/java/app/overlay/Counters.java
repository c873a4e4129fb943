/*
 * Mutable tally of damage, hits, crits, healing, shields and absorbed amounts.
 */
package app.overlay;

public final class Counters {
    public long damage;
    public long hits;
    public long crits;
    public long healing;
    public long shields;
    public long absorbed;
}
