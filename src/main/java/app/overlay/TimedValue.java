/*
 * Immutable timestamped record pairing a text with several percentage values and a float status
 * value.
 */
package app.overlay;

public final class TimedValue {
    public final long time;
    public final String text;
    public final long addedSpeedPercent;
    public final long moveSpeedIncreasePercent;
    public final long attackSpeedIncreasePercent;
    public final float statusValue;

    // addedCriticalPercent is accepted but not stored.
    public TimedValue(long time, String text, long addedSpeedPercent, long addedCriticalPercent, long moveSpeedIncreasePercent, long attackSpeedIncreasePercent, float statusValue) {
        this.time = time;
        // A null text is stored as empty, so the text field is never null.
        this.text = text == null ? "" : text;
        this.addedSpeedPercent = addedSpeedPercent;
        this.moveSpeedIncreasePercent = moveSpeedIncreasePercent;
        this.attackSpeedIncreasePercent = attackSpeedIncreasePercent;
        this.statusValue = statusValue;
    }
}
