/*
 * Immutable value holder for a slot, its enhance count, an all-stat bonus step and a next offset,
 * with field-by-field equality.
 */
package app.binary;

import app.util.HashUtils;

public final class EnhanceState {

    public final int slot;
    public final int enhanceCount;
    public final int allStatBonusStep;
    public final int nextOffset;

    public EnhanceState(int slot, int enhanceCount, int allStatBonusStep, int nextOffset) {
        this.slot = slot;
        this.enhanceCount = enhanceCount;
        this.allStatBonusStep = allStatBonusStep;
        this.nextOffset = nextOffset;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EnhanceState)) return false;
        // All four fields must match, the same fields hashCode mixes, so equal objects always hash
        // alike.
        if (this.slot != ((EnhanceState) other).slot) return false;
        if (this.enhanceCount != ((EnhanceState) other).enhanceCount) return false;
        if (this.allStatBonusStep != ((EnhanceState) other).allStatBonusStep) return false;
        return this.nextOffset == ((EnhanceState) other).nextOffset;
    }

    @Override
    public final int hashCode() {
        // Starts from slot × 31, folds in enhanceCount and then allStatBonusStep through
        // HashUtils.mixInt with multiplier 31, and adds nextOffset last without a further
        // multiply.
        int a = Integer.hashCode(this.slot) * 31;
        a = HashUtils.mixInt(this.enhanceCount, a, 31);
        a = HashUtils.mixInt(this.allStatBonusStep, a, 31);
        return Integer.hashCode(this.nextOffset) + a;
    }

    @Override
    public final String toString() {
        // The text labels the object "P50" rather than with the class name.
        return "P50(slot=" + this.slot + ", enhanceCount=" + this.enhanceCount + ", allStatBonusStep=" + this.allStatBonusStep + ", nextOffset=" + this.nextOffset + ")";
    }
}
