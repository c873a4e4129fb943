/*
 * What BinaryParser.parseVariant keeps of a record in the variant layout: the magic value, the
 * variant code and version, the three trinket serving floats, the roll pool ids, and the character
 * id and encounter count of the extended tail (0 when there is none).
 */
package app.binary;

import java.util.ArrayList;

public final class VariantFile {
    /** Low 32 bits of the leading value, unsigned. */
    public final long magic;
    /** Variant code, 0 to 8. */
    public final int variant;
    public final long version;
    public final float gramsMin;
    public final float gramsMax;
    public final float mlMin;
    /** Unsigned ids of the non-zero entries. */
    public final ArrayList<Long> rollPool;
    public final long characterId;
    public final long encounterCount;

    public VariantFile(long magic, int variant, long version, float gramsMin, float gramsMax, float mlMin,
                       ArrayList<Long> rollPool, long characterId, long encounterCount) {
        this.magic = magic;
        this.variant = variant;
        this.version = version;
        this.gramsMin = gramsMin;
        this.gramsMax = gramsMax;
        this.mlMin = mlMin;
        this.rollPool = rollPool;
        this.characterId = characterId;
        this.encounterCount = encounterCount;
    }
}
