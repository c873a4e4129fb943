/*
 * Holds six name-lookup maps as one value with structural equality; equality and hashing cover all
 * six maps in constructor order.
 */
package app.binary;

import java.util.Map;

public final class ItemLookupMaps {
    public final Object crafterNames;
    public final Object inventoryNames;
    public final Object itemNames;
    public final Object petNames;
    public final Map petSkillTagNames;
    public final Object runeArcaneResistance;

    public ItemLookupMaps(Map itemNames, Map inventoryNames, Map crafterNames, Map runeArcaneResistance, Map petNames, Map petSkillTagNames) {
        this.itemNames = itemNames;
        this.inventoryNames = inventoryNames;
        this.crafterNames = crafterNames;
        this.runeArcaneResistance = runeArcaneResistance;
        this.petNames = petNames;
        this.petSkillTagNames = petSkillTagNames;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal when it is the same object, or when all six fields are equal pairwise. Every field
        // is dereferenced, so each map must be non-null.
        if (this != obj) {
            if (!(obj instanceof ItemLookupMaps)) {
                return false;
            }
            ItemLookupMaps itemLookupMaps = (ItemLookupMaps) obj;
            if (!this.itemNames.equals(itemLookupMaps.itemNames) || !this.inventoryNames.equals(itemLookupMaps.inventoryNames) || !this.crafterNames.equals(itemLookupMaps.crafterNames) || !this.runeArcaneResistance.equals(itemLookupMaps.runeArcaneResistance) || !this.petNames.equals(itemLookupMaps.petNames) || !this.petSkillTagNames.equals(itemLookupMaps.petSkillTagNames)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Works out to ((((itemNames·31 + inventoryNames)·31 + crafterNames)·31 +
        // runeArcaneResistance)·31 + petNames)·31 + petSkillTagNames, so objects equal under
        // equals share the hash.
        return this.petSkillTagNames.hashCode() + ((this.petNames.hashCode() + ((this.runeArcaneResistance.hashCode() + ((this.crafterNames.hashCode() + ((this.inventoryNames.hashCode() + (this.itemNames.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ItemLookupMaps(itemNames=" + this.itemNames + ", inventoryNames=" + this.inventoryNames + ", crafterNames=" + this.crafterNames + ", runeArcaneResistance=" + this.runeArcaneResistance + ", petNames=" + this.petNames + ", petSkillTagNames=" + this.petSkillTagNames + ")";
    }
}
