/*
 * Holds one equipment item's attributes as an immutable value: identifiers, durability and
 * attribute values, sockets, a carved rune with its enhancement progress, flags, enhancement
 * sources, four SizedRef references and trailing state values. equals walks all twenty-one fields
 * in declaration order and returns false at the first difference. hashCode folds the same fields
 * in the same order, and toString prints every one, so two items compare equal only when every
 * stored value matches.
 */
package app.binary;

import java.util.ArrayList;

public final class EquipmentItem {
    public final long id;
    public final int sheetId;
    public final int durability;
    public final int baseMainAttributeValue;
    public final int mainAttributeValue;
    public final int socketSlotCount;
    /**
     * The constructor keeps the caller's list without copying it, and the list's contents take
     * part in equality, so changing the list later changes how this item compares and hashes.
     */
    public final ArrayList sockets;

    /**
     * equals and hashCode call methods on carvedRune with no null check, so a null rune makes
     * either method throw NullPointerException.
     */
    public final SlotEntry carvedRune;

    public final int carvingRuneEnhanceLevel;
    public final boolean cursed;
    public final int enhancedBySlot;
    public final int enhancedByCostume;
    public final long carvingRuneEnhanceExp;
    public final int enchantScrollCode;
    /**
     * The four SizedRef fields are compared through SizedRef.equals, so whether two items match
     * depends on how that type defines equality; a null in any of them makes equals and hashCode
     * throw.
     */
    public final SizedRef enchant1;
    public final SizedRef enchant2;
    public final SizedRef amplify1;
    public final SizedRef amplify2;
    public final int transcendentState;
    public final int arcaneResistance;
    /**
     * nextOffset takes part in equality and hashing like every other field, so two items alike in
     * every other field are unequal when their nextOffset values differ.
     */
    public final int nextOffset;

    /**
     * Stores each argument unchanged, in the same order as the fields, with no range or null
     * checks.
     */
    public EquipmentItem(long id, int sheetId, int durability, int baseMainAttributeValue, int mainAttributeValue, int socketSlotCount, ArrayList sockets, SlotEntry carvedRune, int carvingRuneEnhanceLevel, boolean cursed, int enhancedBySlot, int enhancedByCostume, long carvingRuneEnhanceExp, int enchantScrollCode, SizedRef enchant1, SizedRef enchant2, SizedRef amplify1, SizedRef amplify2, int transcendentState, int arcaneResistance, int nextOffset) {
        this.id = id;
        this.sheetId = sheetId;
        this.durability = durability;
        this.baseMainAttributeValue = baseMainAttributeValue;
        this.mainAttributeValue = mainAttributeValue;
        this.socketSlotCount = socketSlotCount;
        this.sockets = sockets;
        this.carvedRune = carvedRune;
        this.carvingRuneEnhanceLevel = carvingRuneEnhanceLevel;
        this.cursed = cursed;
        this.enhancedBySlot = enhancedBySlot;
        this.enhancedByCostume = enhancedByCostume;
        this.carvingRuneEnhanceExp = carvingRuneEnhanceExp;
        this.enchantScrollCode = enchantScrollCode;
        this.enchant1 = enchant1;
        this.enchant2 = enchant2;
        this.amplify1 = amplify1;
        this.amplify2 = amplify2;
        this.transcendentState = transcendentState;
        this.arcaneResistance = arcaneResistance;
        this.nextOffset = nextOffset;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EquipmentItem)) return false;
        EquipmentItem o = (EquipmentItem) other;
        // Primitive fields are compared with != and reference fields with their own equals,
        // following declaration order, and the first mismatch ends the check.
        if (id != o.id) return false;
        if (sheetId != o.sheetId) return false;
        if (this.durability != o.durability) return false;
        if (this.baseMainAttributeValue != o.baseMainAttributeValue) return false;
        if (this.mainAttributeValue != o.mainAttributeValue) return false;
        if (this.socketSlotCount != o.socketSlotCount) return false;
        if (!this.sockets.equals(o.sockets)) return false;
        if (!this.carvedRune.equals(o.carvedRune)) return false;
        if (this.carvingRuneEnhanceLevel != o.carvingRuneEnhanceLevel) return false;
        if (cursed != o.cursed) return false;
        if (this.enhancedBySlot != o.enhancedBySlot) return false;
        if (this.enhancedByCostume != o.enhancedByCostume) return false;
        if (this.carvingRuneEnhanceExp != o.carvingRuneEnhanceExp) return false;
        if (this.enchantScrollCode != o.enchantScrollCode) return false;
        if (!this.enchant1.equals(o.enchant1)) return false;
        if (!this.enchant2.equals(o.enchant2)) return false;
        if (!this.amplify1.equals(o.amplify1)) return false;
        if (!this.amplify2.equals(o.amplify2)) return false;
        if (this.transcendentState != o.transcendentState) return false;
        if (this.arcaneResistance != o.arcaneResistance) return false;
        return nextOffset == o.nextOffset;
    }

    public final int hashCode() {
        // Every field that equals compares also feeds the hash, in the same order, so equal items
        // always get equal hashes. Inline steps such as the one for sockets add the field's hash
        // to the running value and then multiply by 31.
        int r = Long.hashCode(id) * 31;
        r = app.util.HashUtils.mixInt(sheetId, r, 31);
        r = app.util.HashUtils.mixInt(durability, r, 31);
        r = app.util.HashUtils.mixInt(baseMainAttributeValue, r, 31);
        r = app.util.HashUtils.mixInt(mainAttributeValue, r, 31);
        r = app.util.HashUtils.mixInt(socketSlotCount, r, 31);
        r = (sockets.hashCode() + r) * 31;
        r = (carvedRune.hashCode() + r) * 31;
        r = app.util.HashUtils.mixInt(carvingRuneEnhanceLevel, r, 31);
        r = (Boolean.hashCode(cursed) + r) * 31;
        r = app.util.HashUtils.mixInt(enhancedBySlot, r, 31);
        r = app.util.HashUtils.mixInt(enhancedByCostume, r, 31);
        r = app.util.HashUtils.mixLong(r, 31, carvingRuneEnhanceExp);
        r = app.util.HashUtils.mixInt(enchantScrollCode, r, 31);
        r = (enchant1.hashCode() + r) * 31;
        r = (enchant2.hashCode() + r) * 31;
        r = (amplify1.hashCode() + r) * 31;
        r = (amplify2.hashCode() + r) * 31;
        r = app.util.HashUtils.mixInt(transcendentState, r, 31);
        r = app.util.HashUtils.mixInt(arcaneResistance, r, 31);
        return Integer.hashCode(nextOffset) + r;
    }

    public final String toString() {
        // The cursed flag is printed under the label isCursed, and lists and references print
        // through their own toString.
        return "P46(id=" + id + ", sheetId=" + sheetId + ", durability=" + durability + ", baseMainAttributeValue=" + baseMainAttributeValue + ", mainAttributeValue=" + mainAttributeValue + ", socketSlotCount=" + socketSlotCount + ", sockets=" + sockets + ", carvedRune=" + carvedRune + ", carvingRuneEnhanceLevel=" + carvingRuneEnhanceLevel + ", isCursed=" + cursed + ", enhancedBySlot=" + enhancedBySlot + ", enhancedByCostume=" + enhancedByCostume + ", carvingRuneEnhanceExp=" + carvingRuneEnhanceExp + ", enchantScrollCode=" + enchantScrollCode + ", enchant1=" + enchant1 + ", enchant2=" + enchant2 + ", amplify1=" + amplify1 + ", amplify2=" + amplify2 + ", transcendentState=" + transcendentState + ", arcaneResistance=" + arcaneResistance + ", nextOffset=" + nextOffset + ')';
    }
}
