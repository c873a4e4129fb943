/*
 * Mutable counters for one named interface or flow: bytes and packets in each direction plus a
 * start time.
 */
package app.overlay;

public final class StatsSnapshot {
    public String name;
    public long rxBytes;
    public long txBytes;
    public long rxPackets;
    public long txPackets;
    public long startTime;
}
