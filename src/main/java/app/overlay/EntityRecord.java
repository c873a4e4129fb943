/*
 * A per-entity record the capture service creates on first use through ValueMapper(0).
 */
package app.overlay;

public final class EntityRecord {
}
