/*
 * BinaryParser.parseFile on a character record built block by block in the order parseFile reads
 * it (Records), and AppDataUtils.verifyChunkedPayload on a record set deflated and masked here
 * with the stream key the way the code unmasks it.
 */
package app.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.binary.Records.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Test;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Two groups of checks share only static state: GameDataLoader.jobNames, which the first test sets
 * and tearDown clears, and the fixed key, flagged id and decoder that the record-set helpers and
 * verify pass to AppDataUtils.
 */
public class BinaryParserTest {
    // The record with this magic: index 0x1234, account code ABCDEF01, named Hero1.
    private static byte[] record(long magic) {
        // Only the magic varies between calls, so the fixed index, the account bytes AB CD EF 01
        // and the name can be matched field by field in parseFileReadsACharacterRecord.
        return Records.character(magic, 0x1234, new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 1}, "Hero1");
    }

    @After
    public void tearDown() {
        // jobNames is static, so without this reset the Knight entry would still be there in later
        // tests.
        GameDataLoader.jobNames = MapsKt.emptyMap();
    }

    @Test
    public void parseFileReadsACharacterRecord() {
        // parseFile looks the record's job up in this map; the subtitle assertion below shows the
        // record carries the key "3".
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
        // This is the largest unsigned 32-bit value, which would come out as -1 if those four
        // bytes were read as a signed int.
        assertEquals(4294967295L, stats.startTime);
        assertEquals(43, stats.maxValue);
        assertEquals(2.5f, stats.scaleY, 0f);
        assertEquals(1000, stats.power);
        assertEquals(7, stats.damageC);
        assertEquals(3, stats.slotCount);
        assertEquals(0, stats.rowCount);
        assertEquals(11, stats.levelValues[0]);
        // The raw blocks are expected back byte for byte, not decoded.
        assertArrayEquals(Records.SECTION, stats.iconBytes);
        assertArrayEquals(Records.HEADER, stats.nameBytes);
        assertEquals(1, stats.entries.size());
        // The cast throws ClassCastException if parseFile puts any other entry type first.
        TimerState timer = (TimerState) stats.entries.get(0);
        // The label is expected as hex text, two digits for each of its eight bytes.
        assertEquals("0102030405060708", timer.label);
        assertEquals(77, timer.startTime);
        assertEquals(3000, timer.durationMs);
    }

    @Test
    public void parseFileRejectsAMagicBelow1000() {
        // 999 is one below the accepted range, and parseFile answers null rather than throwing.
        assertNull(BinaryParser.parseFile(record(999)));
    }

    /**
     * Written at the head of the record set and, masked, in the key chunk; verify only stores a
     * set whose head matches the chunk.
     */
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

    private static boolean verify(Ref.ObjectRef seen, Ref.ObjectRef ids, byte[] stream, long key, byte[] records) {
        Deflater deflater = new Deflater();
        deflater.setInput(records);
        deflater.finish();
        // 64 spare bytes leave room for deflate output that is larger than a small input, because
        // only one deflate call is made after finish.
        byte[] deflated = new byte[records.length + 64];
        int length = deflater.deflate(deflated);
        // end frees the Deflater's native memory, which is otherwise held until finalization.
        deflater.end();
        byte[] savedKey = new byte[length];
        for (int i = 0; i < length; i++) {
            // The 16-byte stream repeats: byte 17 is masked with stream[1].
            savedKey[i] = (byte) (deflated[i] ^ stream[i % 16]);
        }
        // Built with the same Bytes.i64 call as the set's header, so both carry the key in the
        // same byte order before masking.
        byte[] keyChunk = new Bytes().i64(key).bytes();
        for (int i = 0; i < 8; i++) {
            keyChunk[i] ^= stream[i];
        }
        // seen and ids are holders the method writes through; reusing the same pair across calls
        // is what lets a later call see an earlier set.
        return AppDataUtils.verifyChunkedPayload(seen, stream, savedKey, new byte[length], keyChunk, ids,
                FLAGGED, DECODER);
    }

    /**
     * Byte i is seed*31 + i*7 cut to 8 bits, so seed 1 gives 31, 38, 45 and so on, and seeds 1 and
     * 2 give different streams.
     */
    private static byte[] stream(int seed) {
        byte[] stream = new byte[16];
        for (int i = 0; i < 16; i++) {
            stream[i] = (byte) (seed * 31 + i * 7);
        }
        return stream;
    }

    @Test
    public void verifyChunkedPayloadStoresOneRecordSet() {
        Ref.ObjectRef seen = new Ref.ObjectRef();
        Ref.ObjectRef ids = new Ref.ObjectRef();
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY, 90)));
        assertEquals(new HashSet<>(Arrays.asList(FLAGGED, 90L)), ids.element);
        assertArrayEquals(stream(1), (byte[]) seen.element);

        // The same stream again is already done; another set while one is stored is refused.
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY, 91)));
        // A stream other than the stored one is refused while a set is stored.
        assertFalse(verify(seen, ids, stream(2), KEY, recordSet(KEY, 91)));
        // 90 is still there and 91 is absent, so neither the repeated stream nor the refused one
        // replaced the stored set.
        assertEquals(new HashSet<>(Arrays.asList(FLAGGED, 90L)), ids.element);
    }

    @Test
    public void verifyChunkedPayloadIgnoresARecordSetForAnotherKey() {
        Ref.ObjectRef seen = new Ref.ObjectRef();
        Ref.ObjectRef ids = new Ref.ObjectRef();
        // The set's own key is KEY + 1 while the key chunk holds KEY: the call still returns true
        // but leaves both holders null.
        assertTrue(verify(seen, ids, stream(1), KEY, recordSet(KEY + 1, 90)));
        assertNull(ids.element);
        assertNull(seen.element);
    }
}
