/*
 * Decoders that ByteOperation's function references point at. Each reads one little-endian value
 * of its own width at an offset in a byte array, and gives null when the value does not lie
 * wholly inside the array: decodeRecord a 32-bit int, decodeEntry an unsigned 32-bit value,
 * decodeItem a 64-bit long and decodeBlock a 32-bit float.
 */
package app.binary;

public final class ByteCodec {
    private ByteCodec() {
    }

    /** The signed 32-bit int at offset, as an Integer, or null when out of range. */
    public static Object decodeRecord(int offset, byte[] data) {
        return RecordParser.readInt(offset, data);
    }

    /** The unsigned 32-bit value at offset, as a Long, or null when out of range. */
    public static Object decodeEntry(int offset, byte[] data) {
        Integer value = RecordParser.readInt(offset, data);
        return value == null ? null : Long.valueOf(value & 0xFFFFFFFFL);
    }

    /** The 64-bit long at offset, as a Long, or null when out of range. */
    public static Object decodeItem(int offset, byte[] data) {
        if (offset < 0 || offset + 8 > data.length) {
            return null;
        }
        return AppDataUtils.readLongLeAt(offset, data);
    }

    /** The 32-bit float at offset, as a Float, or null when out of range. */
    public static Object decodeBlock(int offset, byte[] data) {
        Integer bits = RecordParser.readInt(offset, data);
        return bits == null ? null : Float.valueOf(Float.intBitsToFloat(bits));
    }
}
