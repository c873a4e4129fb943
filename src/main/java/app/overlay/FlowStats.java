/*
 * Mutable record of one flow's rate, activity, time span, byte total, protocol and label.
 */
package app.overlay;

public final class FlowStats {
    public double rate;
    public boolean active;
    public long startTime;
    public long endTime;
    public long totalBytes;
    public String protocol;
    public String label;
}
