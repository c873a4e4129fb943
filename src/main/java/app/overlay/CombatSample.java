/*
 * Immutable timed sample pairing a ratio with start, end and window times and a label. A null
 * label is stored as empty, so readers need no null check.
 */
package app.overlay;

public final class CombatSample {
    public final long startMs;
    public final long endMs;
    public final long windowMs;
    public final String label;
    public final float ratio;

    public CombatSample(float ratio, long startMs, long endMs, long windowMs, String label) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.ratio = ratio;
        this.windowMs = windowMs;
        this.label = label == null ? "" : label;
    }
}
