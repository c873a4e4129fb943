/*
 * Pairs a map code with a preferred monster name; both fields take part in equality, hashing and
 * the debug string.
 */
package app.binary;

import kotlin.jvm.internal.Intrinsics;

public final class MobileBattleRule {
    public final String mapCode;
    public final String preferredMonsterName;

    public MobileBattleRule(String mapCode, String preferredMonsterName) {
        this.mapCode = mapCode;
        this.preferredMonsterName = preferredMonsterName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MobileBattleRule)) {
            return false;
        }
        MobileBattleRule mobileBattleRule = (MobileBattleRule) other;
        // mapCode is compared with its own equals, so it must be non-null, while
        // preferredMonsterName goes through Intrinsics.areEqual.
        if (!this.mapCode.equals(mobileBattleRule.mapCode) || !Intrinsics.areEqual(this.preferredMonsterName, mobileBattleRule.preferredMonsterName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode is called on both fields directly, so both must be non-null before an instance
        // is hashed.
        return this.preferredMonsterName.hashCode() + (this.mapCode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // The debug string is labelled MobileVerifiedBattleRule, not the class name.
        StringBuilder sb = new StringBuilder("MobileVerifiedBattleRule(mapCode=");
        sb.append(this.mapCode);
        sb.append(", preferredMonsterName=");
        sb.append(this.preferredMonsterName);
        sb.append(')');
        return sb.toString();
    }
}
