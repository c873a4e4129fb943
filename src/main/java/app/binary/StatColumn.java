/*
 * Six stat columns, starting with the name; their ordinals follow declaration order.
 */
package app.binary;

public enum StatColumn {
    NAME,
    CONTRIBUTION,
    CRIT,
    ADD,
    POWER,
    FAST
}
