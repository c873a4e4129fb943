/*
 * Immutable pair of a set of hits and its last update time in milliseconds, with equality over
 * both fields and toString labelled P08.
 */
package app.binary;

import java.util.Set;

public final class HitRecord {
    public final Set hits;
    public final long updatedAtMs;

    public HitRecord(Set hits, long updatedAtMs) {
        this.hits = hits;
        this.updatedAtMs = updatedAtMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HitRecord)) {
            return false;
        }
        HitRecord other = (HitRecord) obj;
        if (!this.hits.equals(other.hits) || this.updatedAtMs != other.updatedAtMs) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Result is 31 * hits.hashCode() + Long.hashCode(updatedAtMs). Set hashing ignores element
        // order, so equal sets give equal hashes.
        return Long.hashCode(this.updatedAtMs) + (this.hits.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "P08(hits=" + this.hits + ", updatedAtMs=" + this.updatedAtMs + ")";
    }
}
