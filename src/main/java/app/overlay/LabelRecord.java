/*
 * Timestamped label whose label field holds either a String or a PayloadHeader, depending on which
 * constructor ran. Only the three-argument constructor turns a null string into "".
 */
package app.overlay;

public final class LabelRecord {
    public final long timestampMs;
    public final Object label;

    public LabelRecord(long timestampMs, String label) {
        this.timestampMs = timestampMs;
        this.label = label;
    }

    public LabelRecord(long timestampMs, long unused, String label) {
        this.timestampMs = timestampMs;
        this.label = label == null ? "" : label;
    }

    public LabelRecord(PayloadHeader header, long timestampMs) {
        this.label = header;
        this.timestampMs = timestampMs;
    }
}
