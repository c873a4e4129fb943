/*
 * Immutable tag that cleans up its inputs: a null name becomes empty, an empty mode becomes
 * "incremental" and a negative concurrency becomes 0.
 */
package app.overlay;

public final class ProfileTag {
    public final String name;
    public final String mode;
    public final int concurrency;

    public ProfileTag(int concurrency, String name, String mode) {
        this.name = name == null ? "" : name;
        // mode must not be null, because isEmpty would throw.
        this.mode = mode.isEmpty() ? "incremental" : mode;
        this.concurrency = Math.max(0, concurrency);
    }
}
