/*
 * The source a pending damage entry came from (PendingDamage, PendingDamageFlush, TimedPair).
 */
package app.overlay;

public final class Endpoint {
}
