/*
 * Header record that BinaryParser.readHeaderRecord returns and CombatStats takes apart: the two
 * header bytes it is built from, its name text in a, its own raw bytes in b and the section bytes
 * read before it in c_2. The fields are plain objects; CombatStats casts a to String and b and c_2
 * to byte[].
 */
package androidx.emoji2.text;

public final class t_2 {
    /** The first header byte given to the constructor. */
    public final Integer d;
    /** The second header byte given to the constructor. */
    public final Integer e;
    /** The name text, a String; left null by readHeaderRecord, which CombatStats shows as "". */
    public Object a;
    /** The record's own raw bytes, a byte[]. */
    public Object b;
    /** The section bytes read before the record, a byte[]. */
    public Object c_2;

    /**
     * A record of the two header bytes, with a, b and c_2 still null.
     */
    public t_2(Integer first, Integer second) {
        this.d = first;
        this.e = second;
    }
}
