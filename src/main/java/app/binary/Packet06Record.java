/*
 * Immutable snapshot of one character's progress for an out-group id. It holds account code,
 * character index, start and update times, and a map of per-group states. copyWith$default builds
 * the next snapshot with a new update time and map, while the identity fields carry over. equals
 * and hashCode cover all six fields.
 */
package app.binary;

import app.util.HashUtils;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class Packet06Record {
    public final String accountCodeHex;
    public final int characterIndex;
    public final long outGroupId;
    public final long startedAtMs;
    public final long updatedAtMs;
    public final Map groupStates;

    public Packet06Record(String accountCodeHex, int characterIndex, long outGroupId, long startedAtMs,
            long updatedAtMs, Map groupStates) {
        this.accountCodeHex = accountCodeHex;
        this.characterIndex = characterIndex;
        this.outGroupId = outGroupId;
        this.startedAtMs = startedAtMs;
        this.updatedAtMs = updatedAtMs;
        this.groupStates = groupStates;
    }

    /**
     * There is no mask here: the passed map always replaces the old one, so callers that want to
     * keep it must pass record.groupStates.
     */
    public static Packet06Record copyWith$default(Packet06Record record, long updatedAtMs, Map groupStates) {
        return new Packet06Record(record.accountCodeHex, record.characterIndex, record.outGroupId,
                record.startedAtMs, updatedAtMs, groupStates);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Packet06Record) {
                Packet06Record packet06Record = (Packet06Record) obj;
                // The map goes through areEqual, while the other fields are compared directly.
                if (accountCodeHex.equals(packet06Record.accountCodeHex)
                        && characterIndex == packet06Record.characterIndex
                        && outGroupId == packet06Record.outGroupId
                        && startedAtMs == packet06Record.startedAtMs
                        && updatedAtMs == packet06Record.updatedAtMs
                        && Intrinsics.areEqual(groupStates, packet06Record.groupStates)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = accountCodeHex.hashCode() * 31;
        int mixed = HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(
                HashUtils.mixInt(characterIndex, hashCode, 31), 31, outGroupId), 31, startedAtMs), 31, updatedAtMs);
        // The map's hash is added to the folded identity fields without a further factor of 31.
        return groupStates.hashCode() + mixed;
    }

    @Override
    public final String toString() {
        return "P06(accountCodeHex=" + accountCodeHex + ", characterIndex=" + characterIndex + ", outGroupId="
                + outGroupId + ", startedAtMs=" + startedAtMs + ", updatedAtMs=" + updatedAtMs + ", groupStates="
                + groupStates + ")";
    }
}
