/*
 * Running state of one owner's resource, kept by the capture service and swept by
 * CacheEntryFilter mode 0: suppression and hold times, when it last changed, whose it is and of
 * which type, and the amounts, value and count gathered so far.
 */
package app.overlay;

public final class PacketState {
    /** Suppressed until suppressedUntil; cleared by the sweep once that time has passed. */
    public boolean suppressed;
    public long suppressedUntil;
    /** Pinned entries, and entries held until a later time, are never swept. */
    public boolean pinned;
    public long holdUntil;
    /** Time of the last change, in ms; entries changed in the last five minutes are kept. */
    public long lastUpdate;
    public long ownerId;
    public long typeId;
    public long peakAmount;
    public long currentAmount;
    public double totalValue;
    public int count;
}
