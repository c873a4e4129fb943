/*
 * BinaryParser.parseFile on a character record built here block by block in the order parseFile
 * reads it, and AppDataUtils.verifyChunkedPayload on a record set deflated and masked here with the
 * stream key the way the code unmasks it.
 */
package app.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Test;

import kotlin.collections.MapsKt;
import runtime.ResultBox;

public class BinaryParserTest {
    // Little-endian writer for the records below.
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Bytes zeros(int n) {
            return raw(new byte[n]);
        }

        Bytes i32(int v) {
            return raw(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
        }

        Bytes i64(long v) {
            return raw(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
        }

        Bytes f32(float v) {
            return i32(Float.floatToIntBits(v));
        }

        // Even byte lengths are read as UTF-16LE.
        Bytes str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            return i32(b.length).raw(b);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static final byte[] SECTION = new Bytes().i32(5).zeros(2 + 20)  // id, flag, 5 fields
            .zeros(20).i32(50).str("")             // count2, 3 record lists, table, value, string
            .zeros(12 + 5).f32(1.5f).str("").str("").zeros(4 + 4).bytes();
    private static final byte[] HEADER = new Bytes().i32(6).zeros(2 + 24)    // rowid, flags, 6 fields
            .zeros(20).i32(60).zeros(12 + 5)       // count2, 3 record lists, table, value, 5 uint8
            .f32(2f).str("").str("").zeros(4 + 4).bytes();

    private static byte[] record(long magic) {
        Bytes b = new Bytes().i64(magic).zeros(9).str("").zeros(46);           // magic, id string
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
                .raw(new byte[] {0x34, 0x12, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 1, 0, 0})
                .i32(3).str("Hero1").i64(1_700_000_000_000L).i32(0)            // identity
                .zeros(24).str("").zeros(47)                                   // team skip chain
                .i64(9).str("Guild").zeros(8).i32(5).zeros(13);                // team fields
        return b.bytes();
    }

    @After
    public void tearDown() {
        GameDataLoader.jobNames = MapsKt.emptyMap();
    }

    @Test
    public void parseFileReadsACharacterRecord() {
        GameDataLoader.jobNames = Collections.singletonMap("3", "Knight");
        CombatStats stats = BinaryParser.parseFile(record(1234));

        assertEquals(1234, stats.id);
        assertEquals("Hero1", stats.title);
        assertEquals("Knight", stats.subtitle);
        assertEquals("ABCDEF01", stats.description);
        assertEquals(0x1234, stats.level);
        assertEquals("Guild", stats.extraText);
        assertEquals(7, stats.grade);
        assertEquals(10000, stats.extraValue);
        assertEquals(4294967295L, stats.startTime);
        assertEquals(43, stats.maxValue);
        assertEquals(2.5f, stats.scaleY, 0f);
        assertEquals(1000, stats.power);
        assertEquals(7, stats.damageC);
        assertEquals(3, stats.slotCount);
        assertEquals(0, stats.rowCount);
        assertEquals(11, stats.levelValues[0]);
        assertArrayEquals(SECTION, stats.iconBytes);
        assertArrayEquals(HEADER, stats.nameBytes);
        assertEquals(1, stats.entries.size());
        TimerState timer = (TimerState) stats.entries.get(0);
        assertEquals("0102030405060708", timer.label);
        assertEquals(77, timer.startTime);
        assertEquals(3000, timer.durationMs);
    }

    @Test
    public void parseFileRejectsAMagicBelow1000() {
        assertNull(BinaryParser.parseFile(record(999)));
    }

    private static final long KEY = 0x1122334455L;
    private static final long FLAGGED = 70L;
    private static final int DECODER = 4;

    // Two records of the set parseVerifiedRecords accepts; the first is the flagged one.
    private static byte[] recordSet(long key, long otherId) {
        Bytes b = new Bytes().i64(key).i32(2);
        for (long id : new long[] {FLAGGED, otherId}) {
            byte[] name = "Hero01".getBytes(StandardCharsets.UTF_8);
            b.i64(id).i32(DECODER).i64(id << 20).i32(name.length).raw(name)
                    .i32(100).i32(0).zeros(12).raw(new byte[] {(byte) (id == FLAGGED ? 1 : 0)}).i32(0);
        }
        return b.bytes();
    }

    private static boolean verify(ResultBox seen, ResultBox ids, byte[] stream, long key, byte[] records) {
        Deflater deflater = new Deflater();
        deflater.setInput(records);
        deflater.finish();
        byte[] deflated = new byte[records.length + 64];
        int length = deflater.deflate(deflated);
        deflater.end();
        byte[] savedKey = new byte[length];
        for (int i = 0; i < length; i++) {
            savedKey[i] = (byte) (deflated[i] ^ stream[i % 16]);
        }
        byte[] keyChunk = new Bytes().i64(key).bytes();
        for (int i = 0; i < 8; i++) {
            keyChunk[i] ^= stream[i];
        }
        return AppDataUtils.verifyChunkedPayload(seen, stream, savedKey, new byte[length], keyChunk, ids,
                FLAGGED, DECODER);
    }

    private static byte[] stream(int seed) {
        byte[] stream = new byte[16];
        for (int i = 0; i < 16; i++) {
            stream[i] = (byte) (seed * 31 + i * 7);
        }
        return stream;
    }

    @Test
    public void verifyChunkedPayloadStoresOneRecordSet() {
        ResultBox seen = new ResultBox(0);
        ResultBox ids = new ResultBox(0);
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY, 90)));
        assertEquals(new HashSet<>(Arrays.asList(FLAGGED, 90L)), ids.result);
        assertArrayEquals(stream(1), (byte[]) seen.result);

        // The same stream again is already done; another set while one is stored is refused.
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY, 91)));
        assertFalse(verify(seen, ids, stream(2), KEY, recordSet(KEY, 91)));
        assertEquals(new HashSet<>(Arrays.asList(FLAGGED, 90L)), ids.result);
    }

    @Test
    public void verifyChunkedPayloadIgnoresARecordSetForAnotherKey() {
        ResultBox seen = new ResultBox(0);
        ResultBox ids = new ResultBox(0);
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY + 1, 90)));
        assertNull(ids.result);
        assertNull(seen.result);
    }
}
