/*
 * Mutable holder of totals, counters and timing fields with no logic of its own. MultiComparator
 * mode 2 orders these by lastHit, newest first.
 */
package app.overlay;

public final class FightSummary {
    public String name;
    public String type;
    public String owner;
    public long total;
    public long hits;
    public long misses;
    public long maxHit;
    public boolean active;
    public long dps;
    public long duration;
    public double uptime;
    public boolean critical;
    public long activeTime;
    public long lastHit;
    public int level;
    public long startTime;
    public long endTime;
    public long firstHit;
    public double critRate;
    public int rank;
    public long lastUpdate;
    public boolean flagged;
    public long elapsedTime;
}
