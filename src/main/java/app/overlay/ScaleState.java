/*
 * State of the stats overlay's result row: its text colour and label, the ratio that sets whether
 * the row shows (0 or less hides it), the gauge's background colour, and the gauge's fill scale
 * from 0 to 1.
 */
package app.overlay;

public final class ScaleState {
    public final int color;
    public final String label;
    /** The row shows only while this is above 0. */
    public final double ratio;
    public final int backgroundColor;
    /** Horizontal fill of the gauge, 0 to 1. */
    public final float scale;

    public ScaleState(int color, String label, double ratio, int backgroundColor, float scale) {
        this.color = color;
        this.label = label;
        this.ratio = ratio;
        this.backgroundColor = backgroundColor;
        this.scale = scale;
    }
}
