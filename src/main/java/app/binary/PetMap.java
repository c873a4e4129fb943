/*
 * Pairs a LinkedHashMap of pets with a consumed count, equal only when both match. Map equality
 * ignores insertion order.
 */
package app.binary;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PetMap {

    public final LinkedHashMap pets;
    public final int consumed;

    public PetMap(LinkedHashMap pets, int consumed) {
        this.pets = pets;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    /**
     * Returns the live map, so changes to it alter equality and hash.
     */
    public final Map getPets() {
        return this.pets;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PetMap)) {
            return false;
        }
        PetMap that = (PetMap) other;
        if (!this.pets.equals(that.pets)) {
            return false;
        }
        return this.consumed == that.consumed;
    }

    @Override
    public final int hashCode() {
        // An empty map hashes to 0, so an empty PetMap with consumed 5 hashes to 5.
        int hash = this.pets.hashCode() * 31;
        return Integer.hashCode(this.consumed) + hash;
    }

    @Override
    public final String toString() {
        return "P44(pets=" + this.pets + ", consumed=" + this.consumed + ")";
    }
}
