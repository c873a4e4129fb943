/*
 * Walks a little-endian byte array with a cursor, reading ints, longs and length-prefixed UTF-16LE
 * strings, and skipping bools and fixed-size lists. Every read goes through skip. Skip advances
 * position only when the requested span fits in the remaining bytes; otherwise it calls
 * Intrinsics.throwIllegalArgument and leaves position where it was.
 */
package app.binary;

import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

public final class ByteBufferReader {
    public byte[] data;
    public int position;

    public ByteBufferReader() {
        this.data = new byte[0];
    }

    public void readBool() {
        final int start = position;
        skip(1);
        if ((data[start] & 0xFF) > 1) {
            Intrinsics.throwIllegalArgument("chat bool");
        }
    }

    public void readList(int elementSize) {
        final int count = readInt();
        // Divides the remaining bytes by elementSize instead of multiplying count, so the check
        // cannot overflow; with 10 bytes left and elementSize 4, at most 2 elements pass.
        if (count < 0 || count > (data.length - position) / elementSize) {
            Intrinsics.throwIllegalArgument("list bounds");
            return;
        }
        skip(count * elementSize);
    }

    public int readInt() {
        final int start = position;
        skip(4);
        // The start offset is taken before skip moves the cursor, so the value is decoded from the
        // bytes just passed over.
        return AppDataUtils.readIntLeAt(start, data);
    }

    public long readLong() {
        final int start = position;
        skip(8);
        return AppDataUtils.readLongLeAt(start, data);
    }

    public void skip(int length) {
        if (length < 0 || length > (data.length - position)) {
            Intrinsics.throwIllegalArgument("chat bounds");
            return;
        }
        position += length;
    }

    public String readString() {
        final int byteLength = readInt();
        final int start = position;
        // UTF-16 uses two bytes per unit, so an odd length is rejected before anything past the
        // length prefix is consumed.
        if ((byteLength & 1) != 0) {
            Intrinsics.throwIllegalArgument("chat UTF16 length");
            return null;
        }
        skip(byteLength);
        // Removes NUL characters and trims surrounding whitespace; for example, a length of 6
        // decodes three UTF-16 units.
        return new String(data, start, byteLength, StandardCharsets.UTF_16LE).replace("\0", "").trim();
    }

    public ByteBufferReader(byte[] data) {
        this.data = data;
    }

    public ByteBufferReader(int ignored) {}
}
