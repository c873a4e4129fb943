/*
 * Header record that BinaryParser.readHeaderRecord returns and CombatStats takes apart: the two
 * header bytes it is built from, its name text, its own raw bytes and the section bytes read
 * before it.
 */
package app.binary;

public final class HeaderRecord {
    /** The first header byte given to the constructor. */
    public final Integer first;
    /** The second header byte given to the constructor. */
    public final Integer second;
    /** The name text; left null by readHeaderRecord, which CombatStats shows as "". */
    public String name;
    /** The record's own raw bytes. */
    public byte[] raw;
    /** The section bytes read before the record. */
    public byte[] section;

    /**
     * A record of the two header bytes, with name, raw and section still null.
     */
    public HeaderRecord(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
