/*
 * Mutable timestamp, compressed flag and payload bytes; LabelRecord can carry one as its label.
 */
package app.overlay;

public final class PayloadHeader {
    public long timestampMs;
    public boolean compressed;
    public byte[] payload;
}
