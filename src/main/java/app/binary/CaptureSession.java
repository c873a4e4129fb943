/*
 * Immutable record of one capture session. It is keyed by account code, character index and map
 * session, and also carries its start and last-update times and whether a deliver success was
 * seen. matches decides whether the record still applies to a given key at a given moment. equals,
 * hashCode and toString cover all six fields.
 */
package app.binary;

import app.util.HashUtils;

public final class CaptureSession {
    public final String accountCodeHex;
    public final int characterIndex;
    public final String mapSessionHex;
    public final long startedAtMs;
    public final long updatedAtMs;
    public final boolean sawDeliverSuccess;

    public CaptureSession(int characterIndex, long startedAtMs, long updatedAtMs, String accountCodeHex, String mapSessionHex, boolean sawDeliverSuccess) {
        this.accountCodeHex = accountCodeHex;
        this.characterIndex = characterIndex;
        this.mapSessionHex = mapSessionHex;
        this.startedAtMs = startedAtMs;
        this.updatedAtMs = updatedAtMs;
        this.sawDeliverSuccess = sawDeliverSuccess;
    }

    /** Whether this session is for the given account, character and map and was updated within the last ten minutes. */
    public final boolean matches(String accountCodeHex, int characterIndex, String mapSessionHex, long nowMs) {
        // Account and map codes compare case-insensitively, so AB12 matches ab12, while the
        // character index must be equal. The age limit is inclusive: with updatedAtMs 1000, nowMs
        // 601000 matches and 601001 does not. A nowMs earlier than updatedAtMs gives a negative
        // difference and still matches.
        if (this.accountCodeHex.equalsIgnoreCase(accountCodeHex) && this.characterIndex == characterIndex && this.mapSessionHex.equalsIgnoreCase(mapSessionHex) && nowMs - this.updatedAtMs <= 600000) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CaptureSession)) {
            return false;
        }
        CaptureSession other = (CaptureSession) obj;
        // equals compares the hex strings case-sensitively, so two sessions that match each other
        // through matches can still be unequal.
        if (!this.accountCodeHex.equals(other.accountCodeHex) || this.characterIndex != other.characterIndex || !this.mapSessionHex.equals(other.mapSessionHex) || this.startedAtMs != other.startedAtMs || this.updatedAtMs != other.updatedAtMs || this.sawDeliverSuccess != other.sawDeliverSuccess) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.accountCodeHex.hashCode() * 31;
        // Folds the fields in order through HashUtils with multiplier 31 and adds the boolean's
        // hash last. It uses exactly the fields that equals compares.
        int hash = HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixString(HashUtils.mixInt(this.characterIndex, i, 31), 31, this.mapSessionHex), 31, this.startedAtMs), 31, this.updatedAtMs);
        return Boolean.hashCode(this.sawDeliverSuccess) + hash;
    }

    @Override
    public final String toString() {
        long updated = this.updatedAtMs;
        return "P07(accountCodeHex=" + this.accountCodeHex + ", characterIndex=" + this.characterIndex + ", mapSessionHex=" + this.mapSessionHex + ", startedAtMs=" + this.startedAtMs + ", updatedAtMs=" + updated + ", sawDeliverSuccess=" + this.sawDeliverSuccess + ")";
    }
}
