/*
 * One skill's statistics, ordered by MultiComparator mode 1 with the most recently seen first.
 */
package app.overlay;

public final class SkillStats {
    /** Time the skill was last seen, in ms. */
    public long lastSeen;
}
