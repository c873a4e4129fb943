/*
 * Immutable record of a count, a consumed value and a pet food stack map, with value equality over
 * all three.
 */
package app.binary;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PetFoodState {
    public final int count;
    public final int consumed;
    public final Map petFoodStacks;

    /**
     * The map is held by reference and must be non-null for hashCode, which calls its hashCode
     * directly.
     */
    public PetFoodState(int count, int consumed, Map petFoodStacks) {
        this.count = count;
        this.consumed = consumed;
        this.petFoodStacks = petFoodStacks;
    }

    /**
     * The two-argument form supplies an empty map, so petFoodStacks is never null when this
     * constructor is used.
     */
    public PetFoodState(int count, int consumed) {
        this(count, consumed, MapsKt.emptyMap());
    }

    public final int getConsumed() {
        return this.consumed;
    }

    public final Map getPetFoodStacks() {
        return this.petFoodStacks;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PetFoodState that)) {
            return false;
        }
        return count == that.count
                && consumed == that.consumed
                && Intrinsics.areEqual(petFoodStacks, that.petFoodStacks);
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(count);
        result = 31 * result + Integer.hashCode(consumed);
        result = 31 * result + petFoodStacks.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P15, not the class name.
        return "P15("
                + "count=" + count + ", "
                + "consumed=" + consumed + ", "
                + "petFoodStacks=" + petFoodStacks
                + ")";
    }
}
