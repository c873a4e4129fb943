/*
 * Immutable snapshot of one character's progress for an out-group id. The character is identified
 * by account code and character index, and the snapshot holds start and update times and two sets
 * of group ids. copyWith$default produces the next snapshot and keeps the identity fields. equals
 * and hashCode read the same seven fields, so any field added must go into both.
 */
package app.binary;

import app.util.HashUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class Packet05Record {
    public final String accountCodeHex;
    public final int characterIndex;
    public final long outGroupId;
    public final long startedAtMs;
    public final long updatedAtMs;
    public final Set miss2Groups;
    public final Set missAGroups;

    public Packet05Record(String accountCodeHex, int characterIndex, long outGroupId, long startedAtMs,
            long updatedAtMs, Set miss2Groups, Set missAGroups) {
        this.accountCodeHex = accountCodeHex;
        this.characterIndex = characterIndex;
        this.outGroupId = outGroupId;
        this.startedAtMs = startedAtMs;
        this.updatedAtMs = updatedAtMs;
        this.miss2Groups = miss2Groups;
        this.missAGroups = missAGroups;
    }

    /** Copies the record with a new update time; a set bit in {@code mask} keeps the record's own group set. */
    public static Packet05Record copyWith$default(Packet05Record record, long updatedAtMs,
            LinkedHashSet miss2Groups, LinkedHashSet missAGroups, int mask) {
        // Bit 0x20 guards miss2Groups and bit 0x40 guards missAGroups. For example, mask 0x40
        // takes the passed miss2Groups but keeps record.missAGroups, and mask 0 takes both passed
        // sets.
        Set newMiss2Groups = (mask & 0x20) != 0 ? record.miss2Groups : miss2Groups;
        Set newMissAGroups = (mask & 0x40) != 0 ? record.missAGroups : missAGroups;
        // Account code, character index, out-group id and start time always come from the source
        // record; only the update time and the two sets can change.
        return new Packet05Record(record.accountCodeHex, record.characterIndex, record.outGroupId,
                record.startedAtMs, updatedAtMs, newMiss2Groups, newMissAGroups);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Packet05Record) {
                Packet05Record packet05Record = (Packet05Record) obj;
                if (accountCodeHex.equals(packet05Record.accountCodeHex)
                        && characterIndex == packet05Record.characterIndex
                        && outGroupId == packet05Record.outGroupId
                        && startedAtMs == packet05Record.startedAtMs
                        && updatedAtMs == packet05Record.updatedAtMs
                        && Intrinsics.areEqual(miss2Groups, packet05Record.miss2Groups)
                        && Intrinsics.areEqual(missAGroups, packet05Record.missAGroups)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The account code seeds the hash, then the index and the three longs are folded in
        // through HashUtils in the order equals checks them, and the two set hashes are added
        // last.
        int hashCode = accountCodeHex.hashCode() * 31;
        int mixed = HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(
                HashUtils.mixInt(characterIndex, hashCode, 31), 31, outGroupId), 31, startedAtMs), 31, updatedAtMs);
        int withMiss2Groups = (miss2Groups.hashCode() + mixed) * 31;
        return missAGroups.hashCode() + withMiss2Groups;
    }

    @Override
    public final String toString() {
        return "P05(accountCodeHex=" + accountCodeHex + ", characterIndex=" + characterIndex + ", outGroupId="
                + outGroupId + ", startedAtMs=" + startedAtMs + ", updatedAtMs=" + updatedAtMs + ", miss2Groups="
                + miss2Groups + ", missAGroups=" + missAGroups + ")";
    }
}
