/*
 * A capture entry that belongs to an owner, which CaptureFilter mode 11 selects by owner id.
 */
package app.overlay;

public final class OwnedEntry {
    /** Id of the owner. */
    public long ownerId;
}
