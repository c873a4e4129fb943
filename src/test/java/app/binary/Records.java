/*
 * The tests' byte writer (numbers little-endian, strings as a byte length and UTF-16LE text) and
 * the character record BinaryParser.parseFile reads, built block by block in the order parseFile
 * reads it, bare or as the unframed personal data packet that carries it. Not a test itself.
 */
package app.binary;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class Records {
    /** The record's section block, which parseFile keeps as the icon bytes. */
    public static final byte[] SECTION = new Bytes().i32(5).zeros(2 + 20)  // id, flag, 5 fields
            .zeros(20).i32(50).str("")             // count2, 3 record lists, table, value, string
            .zeros(12 + 5).f32(1.5f).str("").str("").zeros(4 + 4).bytes();
    /** The record's header block, which parseFile keeps as the name bytes. */
    public static final byte[] HEADER = new Bytes().i32(6).zeros(2 + 24)    // rowid, flags, 6 fields
            .zeros(20).i32(60).zeros(12 + 5)       // count2, 3 record lists, table, value, 5 uint8
            .f32(2f).str("").str("").zeros(4 + 4).bytes();

    private Records() {
    }

    /**
     * A character record with this id (magic), the identity block's index (short id) and account
     * code (hex id), and the character's name; job 3, guild "Guild".
     */
    public static byte[] character(long id, int index, byte[] account, String name) {
        Bytes b = new Bytes().i64(id).zeros(9).str("").zeros(46);              // magic, id string
        for (int i = 0; i < 20; i++) {
            b.i64(1000 + i);                                                   // curve table prefs
        }
        b.zeros(43 * 4 + 10 * 8).f32(2.6f).f32(-1.4f).f32(5f).zeros(4)         // grid, longs, counts
                .f32(7.4f).zeros(16).raw(new byte[] {1})                       // prefs[3], no int32
                .i64(11).zeros(40).zeros(24 + 12 + 36)                         // coupons, 3 lists, tail
                .i32(7).zeros(8)                                               // rufBase
                .zeros(9).i32(2).raw(new byte[] {0x10, 0x27}).i32(0).zeros(5)  // sized value 10000
                .i32(0).str("").zeros(45)                                      // block B
                .raw(SECTION).raw(HEADER)
                .zeros(13).str("").zeros(31)                                   // settings block
                .zeros(13).f32(1.5f).f32(2.5f).f32(3.5f).zeros(34 + 4 + 46)    // trinkets and skips
                .zeros(93)                                                     // header, pairs, block A
                .i32(0).i32(2).zeros(28)                                       // entries: a zero id
                .raw(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).i32(77).f32(1.25f).i32(3000).i64(999)
                .str("").zeros(24)
                .i32(-1).i64(41).i64(42).i64(43)                               // completion
                .zeros(31).str("").zeros(15).str("").zeros(37)                 // check block .. quads
                .i16(index).raw(account).zeros(2)
                .i32(3).str(name).i64(1_700_000_000_000L).i32(0)               // identity
                .zeros(24).str("").zeros(47)                                   // team skip chain
                .i64(9).str("Guild").zeros(8).i32(5).zeros(13);                // team fields
        return b.bytes();
    }

    /** The personal data packet (unframed: its id, the body length, the body) with that record. */
    public static byte[] personalData(long id, int index, byte[] account, String name) {
        byte[] body = character(id, index, account, name);
        return new Bytes().i32((int) Tables.PERSONAL_DATA).i32(body.length).raw(body).bytes();
    }

    /** Little-endian writer; strings as a byte length and UTF-16LE (even lengths read as such). */
    public static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** Appends the bytes as they are. */
        public Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        /** Appends n zero bytes. */
        public Bytes zeros(int n) {
            return raw(new byte[n]);
        }

        /** Appends a 16-bit number. */
        public Bytes i16(int v) {
            return raw(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) v).array());
        }

        /** Appends a 32-bit number. */
        public Bytes i32(int v) {
            return raw(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
        }

        /** Appends a 64-bit number. */
        public Bytes i64(long v) {
            return raw(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
        }

        /** Appends a 32-bit float. */
        public Bytes f32(float v) {
            return i32(Float.floatToIntBits(v));
        }

        /** Appends the string's UTF-16LE byte length and bytes. */
        public Bytes str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            return i32(b.length).raw(b);
        }

        /** The bytes written so far. */
        public byte[] bytes() {
            return out.toByteArray();
        }
    }
}
