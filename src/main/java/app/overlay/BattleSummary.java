/*
 * The battle detail a TimedPair carries beside its source.
 */
package app.overlay;

public final class BattleSummary {
}
