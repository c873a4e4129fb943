/*
 * Immutable holder for a single int sequence value.
 */
package app.overlay;

public final class SequenceHolder {
    public final int sequence;

    public SequenceHolder(int sequence) {
        this.sequence = sequence;
    }
}
