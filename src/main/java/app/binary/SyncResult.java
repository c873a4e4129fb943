/*
 * Immutable outcome of one sync. It records whether the sync succeeded or was skipped, the mode
 * string and the server revision. It also records whether a full sync is needed, how many changes
 * were applied, and a message. Equality and hashing cover all seven fields.
 */
package app.binary;

import app.util.HashUtils;

public final class SyncResult {

    public final boolean ok;
    public final boolean skipped;
    public final String mode;
    public final long serverRevision;
    public final boolean needFullSync;
    public final int applied;
    public final String message;

    public SyncResult(boolean ok, boolean skipped, String mode, long serverRevision, boolean needFullSync, int applied, String message) {
        this.ok = ok;
        this.skipped = skipped;
        this.mode = mode;
        this.serverRevision = serverRevision;
        this.needFullSync = needFullSync;
        this.applied = applied;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncResult)) {
            return false;
        }
        SyncResult that = (SyncResult) other;
        if (this.ok != that.ok) {
            return false;
        }
        if (this.skipped != that.skipped) {
            return false;
        }
        // mode and message are dereferenced directly here and in hashCode, so both must be
        // non-null.
        if (!this.mode.equals(that.mode)) {
            return false;
        }
        if (this.serverRevision != that.serverRevision) {
            return false;
        }
        if (this.needFullSync != that.needFullSync) {
            return false;
        }
        if (this.applied != that.applied) {
            return false;
        }
        return this.message.equals(that.message);
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.ok) * 31;
        // The hash folds ok, skipped, mode, serverRevision, needFullSync, applied and message in
        // the same order that equals checks them, each step using multiplier 31.
        int result = HashUtils.mixLong(HashUtils.mixString((Boolean.hashCode(this.skipped) + hash) * 31, 31, this.mode), 31, this.serverRevision);
        result = (Boolean.hashCode(this.needFullSync) + result) * 31;
        result = HashUtils.mixInt(this.applied, result, 31);
        return this.message.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The printed label is S0, not the class name.
        return "S0(ok=" + this.ok + ", skipped=" + this.skipped + ", mode=" + this.mode + ", serverRevision=" + this.serverRevision + ", needFullSync=" + this.needFullSync + ", applied=" + this.applied + ", message=" + this.message + ")";
    }
}
