/*
 * Bundles the magic effect list, the rune option list and the enhanced skill list with an int
 * nextOffset. All four fields take part in equality, hashing and the text form, so two states
 * match only when every list and the offset agree.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;


public final class MagicEffectState {
    public final List magicEffects;
    public final List runeOptions;
    public final ArrayList enhancedSkills;
    public final int nextOffset;

    public MagicEffectState(List magicEffects, List runeOptions, ArrayList enhancedSkills, int nextOffset) {
        super();
        this.magicEffects = magicEffects;
        this.runeOptions = runeOptions;
        this.enhancedSkills = enhancedSkills;
        this.nextOffset = nextOffset;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MagicEffectState) {
                MagicEffectState that = (MagicEffectState)other;
                if (!Intrinsics.areEqual(this.magicEffects, that.magicEffects) || !Intrinsics.areEqual(this.runeOptions, that.runeOptions) || !this.enhancedSkills.equals(that.enhancedSkills) || this.nextOffset != that.nextOffset) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public final int hashCode() {
        // Calls hashCode on all three lists, so every list field must be non-null before this
        // object is hashed. Example: list hashes 1, 2 and 3 with nextOffset 4 give
        // ((1*31+2)*31+3)*31+4 = 31810.
        return ((this.magicEffects.hashCode() * 31 + this.runeOptions.hashCode()) * 31 + this.enhancedSkills.hashCode()) * 31 + Integer.hashCode(this.nextOffset);
    }

    public final String toString() {
        return "P48(magicEffects=" + this.magicEffects + ", runeOptions=" + this.runeOptions + ", enhancedSkills=" + this.enhancedSkills + ", nextOffset=" + this.nextOffset + ")";
    }
}
