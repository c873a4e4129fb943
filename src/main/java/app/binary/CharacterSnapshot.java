/*
 * Immutable snapshot of one character within an account. It pairs the account code and character
 * position with the parsed profile, a nextOffset, the equipped pet id and three maps covering
 * equipment slots, slot enhancement and pets. Equality and hashing cover every field, so two
 * snapshots match only when all three maps compare equal as well.
 */
package app.binary;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CharacterSnapshot {
    public final String accountCodeHex;
    public final int characterIndex;
    public final ProfileFields parsed;
    public final int nextOffset;
    public final Map equipmentSlots;
    public final Map equipmentSlotEnhance;
    public final Map pets;
    public final long equippedPetId;

    /**
     * The maps are kept by reference. Later changes by the caller alter what equals and hashCode
     * return.
     */
    public CharacterSnapshot(String accountCodeHex, int characterIndex, ProfileFields parsed, int nextOffset,
                            Map equipmentSlots, Map equipmentSlotEnhance, Map pets, long equippedPetId) {
        this.accountCodeHex = accountCodeHex;
        this.characterIndex = characterIndex;
        this.parsed = parsed;
        this.nextOffset = nextOffset;
        this.equipmentSlots = equipmentSlots;
        this.equipmentSlotEnhance = equipmentSlotEnhance;
        this.pets = pets;
        this.equippedPetId = equippedPetId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CharacterSnapshot)) {
            return false;
        }
        CharacterSnapshot that = (CharacterSnapshot) obj;
        // accountCodeHex and parsed must be non-null here, while the maps are compared with a
        // null-tolerant check.
        return accountCodeHex.equals(that.accountCodeHex)
                && characterIndex == that.characterIndex
                && parsed.equals(that.parsed)
                && nextOffset == that.nextOffset
                && Intrinsics.areEqual(equipmentSlots, that.equipmentSlots)
                && Intrinsics.areEqual(equipmentSlotEnhance, that.equipmentSlotEnhance)
                && Intrinsics.areEqual(pets, that.pets)
                && equippedPetId == that.equippedPetId;
    }

    @Override
    public final int hashCode() {
        // All three maps must be non-null for hashCode, which calls their hashCode directly, even
        // though equals alone would accept a null map.
        int result = accountCodeHex.hashCode();
        result = 31 * result + Integer.hashCode(characterIndex);
        result = 31 * result + parsed.hashCode();
        result = 31 * result + Integer.hashCode(nextOffset);
        result = 31 * result + equipmentSlots.hashCode();
        result = 31 * result + equipmentSlotEnhance.hashCode();
        result = 31 * result + pets.hashCode();
        result = 31 * result + Long.hashCode(equippedPetId);
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P14, not the class name.
        return "P14("
                + "accountCodeHex=" + accountCodeHex + ", "
                + "characterIndex=" + characterIndex + ", "
                + "parsed=" + parsed + ", "
                + "nextOffset=" + nextOffset + ", "
                + "equipmentSlots=" + equipmentSlots + ", "
                + "equipmentSlotEnhance=" + equipmentSlotEnhance + ", "
                + "pets=" + pets + ", "
                + "equippedPetId=" + equippedPetId
                + ")";
    }
}
