/*
 * Holds one skill's damage totals, event counts and damage range as an immutable value. Equality,
 * hashing and the text form all cover every field in declaration order, so two rows match only
 * when every figure is identical.
 */
package app.binary;

import kotlin.jvm.internal.Intrinsics;

public final class SkillRow {

    public final String name;
    public final boolean isDot;
    public final long totalDamage;
    public final long hitCount;
    public final long critCount;
    public final long addCount;
    public final long powerCount;
    public final long fastCount;
    /**
     * minDamage and maxDamage are stored as given, and nothing here checks that the minimum is not
     * above the maximum or that the counts are not negative.
     */
    public final long minDamage;
    public final long maxDamage;

    public SkillRow(String name, boolean isDot, long totalDamage, long hitCount, long critCount, long addCount, long powerCount, long fastCount, long minDamage, long maxDamage) {
        this.name = name;
        this.isDot = isDot;
        this.totalDamage = totalDamage;
        this.hitCount = hitCount;
        this.critCount = critCount;
        this.addCount = addCount;
        this.powerCount = powerCount;
        this.fastCount = fastCount;
        this.minDamage = minDamage;
        this.maxDamage = maxDamage;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SkillRow)) return false;
        SkillRow o = (SkillRow) other;
        // The name is compared through areEqual, and every other field uses ==; all ten fields
        // must agree for equals to return true.
        if (!Intrinsics.areEqual(name, o.name)) return false;
        if (isDot != o.isDot) return false;
        if (totalDamage != o.totalDamage) return false;
        if (hitCount != o.hitCount) return false;
        if (critCount != o.critCount) return false;
        if (addCount != o.addCount) return false;
        if (powerCount != o.powerCount) return false;
        if (fastCount != o.fastCount) return false;
        if (minDamage != o.minDamage) return false;
        return maxDamage == o.maxDamage;
    }

    @Override
    public final int hashCode() {
        // name.hashCode() is called directly, so a row with a null name throws
        // NullPointerException when hashed. Each later field is folded into the running value with
        // a multiplier of 31, and maxDamage is added last with no further multiply.
        int r = name.hashCode() * 31;
        r = (Boolean.hashCode(isDot) + r) * 31;
        r = app.util.HashUtils.mixLong(r, 31, totalDamage);
        r = app.util.HashUtils.mixLong(r, 31, hitCount);
        r = app.util.HashUtils.mixLong(r, 31, critCount);
        r = app.util.HashUtils.mixLong(r, 31, addCount);
        r = app.util.HashUtils.mixLong(r, 31, powerCount);
        r = app.util.HashUtils.mixLong(r, 31, fastCount);
        r = app.util.HashUtils.mixLong(r, 31, minDamage);
        return Long.hashCode(maxDamage) + r;
    }

    @Override
    public final String toString() {
        return "SkillRow(name=" + name + ", isDot=" + isDot + ", totalDamage=" + totalDamage + ", hitCount=" + hitCount + ", critCount=" + critCount + ", addCount=" + addCount + ", powerCount=" + powerCount + ", fastCount=" + fastCount + ", minDamage=" + minDamage + ", maxDamage=" + maxDamage + ')';
    }
}
