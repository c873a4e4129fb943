/*
 * Mutable per-buff state record whose name defaults to empty.
 */
package app.overlay;

public final class BuffEntry {
    public String buffName = "";
    public boolean active;
    public boolean refreshed;
    public int stacks;
    public long appliedDamage;
    public long uptimeMs;
}
