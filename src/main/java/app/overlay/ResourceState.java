/*
 * Mutable record of byte counts, a load figure, retries, an active flag and an update time.
 */
package app.overlay;

public final class ResourceState {
    public long usedBytes;
    public long totalBytes;
    public double load;
    public int retries;
    public boolean active;
    public long updatedMs;
}
