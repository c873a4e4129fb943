/*
 * Reads little-endian values out of a record's bytes at a given offset, checking the bounds first
 * so that a read past either end gives null instead of an exception.
 */
package app.binary;

public final class RecordParser {
    public static final RecordParser INSTANCE = new RecordParser();

    private RecordParser() {
    }

    /**
     * The little-endian 32-bit int at offset, or null when the four bytes do not all lie inside
     * data.
     */
    public static Integer readInt(int offset, byte[] data) {
        if (offset < 0 || offset + 4 > data.length) {
            return null;
        }
        return AppDataUtils.readIntLeAt(offset, data);
    }
}
