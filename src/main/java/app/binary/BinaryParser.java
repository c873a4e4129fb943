/*
 * Validates and extracts fields from little-endian binary records by walking a fixed sequence of
 * blocks with one shared ByteBufferReader cursor. parseFile and parseVariant each run a long chain
 * of block readers, and any mismatch (a null or false from a helper) ends the parse with null.
 * Primitive readers such as readInt32, readLong64, readFloat and readString sit at the bottom;
 * they move s.position only after their bounds check passes, and block readers compose them.
 * readSection stores its raw bytes in the reader's data field, and readHeaderRecord later attaches
 * that array, so the section must be read first. The thread-local modeFlag changes several block
 * sizes, so it has to be fixed before a parse starts; parseVariantInMode sets it and restores it
 * afterwards.
 */
package app.binary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import app.binary.Quad;

/**
 * Parsers for little-endian binary records. Every reader advances the cursor
 * held in a ByteBufferReader and returns null (or false) when the data does
 * not match the expected layout.
 */
public abstract class BinaryParser {

    /** Per-thread flag that selects the extended record layout. */
    public static final ThreadLocal<Boolean> modeFlag =
            ThreadLocal.withInitial(new FalseSupplier());

    /** Bounded list of strings followed by a quad array. */
    public static boolean checkStringList(byte[] data, ByteBufferReader s) {
        // A negative count or one above 4096 yields null here, which fails the whole block.
        Integer count = readBoundedInt(data, s, 4096);
        if (count == null) return false;
        // Each string only has to be well formed; its text is discarded.
        for (int i = 0; i < count; i++) {
            if (readString(data, s) == null) return false;
        }
        return skipQuadArray(data, s);
    }

    /**
     * On success this consumes exactly 42 bytes: 1 + 8 + 4 + 12 + 16 + 1. The booleans are read
     * only to check that a byte exists, so any value is accepted. On failure the cursor may be
     * left partway through, which is harmless because callers abandon the reader.
     */
    public static boolean skipHeaderBlock(byte[] data, ByteBufferReader s) {
        return readBoolean(data, s) != null
                && skipBytes(data, s, 8) && skipBytes(data, s, 4)
                && skipBytes(data, s, 3 * 4) && skipBytes(data, s, 4 * 4)
                && readBoolean(data, s) != null;
    }

    /**
     * On success this always consumes 21 bytes: four 4-byte fields, one boolean byte, then one
     * more 4-byte field.
     */
    public static boolean skipBlockA(byte[] data, ByteBufferReader s) {
        return skipBytes(data, s, 4) && skipBytes(data, s, 4) && skipBytes(data, s, 4)
                && skipBytes(data, s, 4) && readBoolean(data, s) != null
                && skipBytes(data, s, 4);
    }

    /** Up to 256 entries of: string, 4 bytes, pair list. */
    public static boolean skipTableEntries(byte[] data, ByteBufferReader s) {
        // Unlike most lists here, the limit is 256 entries rather than 4096.
        Integer entryCount = readBoundedInt(data, s, 256);
        if (entryCount == null) return false;
        for (int i = 0; i < entryCount; i++) {
            if (readString(data, s) == null) return false;
            if (!skipBytes(data, s, 4)) return false;
            // Each entry ends with a quad array and a bounded list of 8-byte pairs, so entry sizes
            // vary and must be walked one at a time.
            if (!readPairList(data, s)) return false;
        }
        return true;
    }

    /**
     * Parses a full record into a CombatStats.
     * Returns null if the data does not match the layout.
     */
    public static CombatStats parseFile(byte[] data) {
        // Anything shorter than 8 bytes cannot hold the leading 64-bit value, so it is rejected
        // before a reader is created.
        if (data.length < 8) return null;

        // The first four bytes are assembled little-endian into an unsigned value. For example,
        // bytes E8 03 00 00 give 1000, the smallest value accepted below.
        long magic = (data[0] & 0xffL)
                | ((data[1] & 0xffL) << 8)
                | ((data[2] & 0xffL) << 16)
                | ((data[3] & 0xffL) << 24);
        magic &= 0xffffffffL;
        // Values under 1000 are rejected.
        if (magic < 1000) return null;

        ByteBufferReader s = new ByteBufferReader();

        // This re-reads the first eight bytes from the cursor. Its low 32 bits must equal the
        // value read directly above; the upper half is not checked.
        Long magic64 = readLong64(data, s);
        if (magic64 == null) return null;
        if ((magic64 & 0xffffffffL) != magic) return null;

        // After the id string, 46 bytes (40 then 6) are skipped without inspection.
        if (!readIdString(data, s)) return null;
        if (!skipBytes(data, s, 40)) return null;
        if (!skipBytes(data, s, 6)) return null;

        // The layout of this table depends on modeFlag, and its result is passed straight into
        // CombatStats.
        ParamSet params = readCurveTable(data, s);
        if (params == null) return null;

        // rufBase must be strictly positive; zero or negative values reject the record.
        Integer rufBase = readInt32(data, s);
        if (rufBase == null || rufBase <= 0) return null;

        if (!skipBytes(data, s, 8)) return null;

        // Only the decoded millisecond value of this sized field is kept.
        TimeValue lastRun = readSizedValue(data, s);
        if (lastRun == null) return null;

        // readSection leaves a copy of its bytes in s.data, and readHeaderRecord then stores that
        // array in its result. Swapping these two calls would attach stale or missing section
        // bytes.
        if (!readBlockB(data, s)) return null;
        if (!readSection(data, s)) return null;

        HeaderRecord header = readHeaderRecord(data, s);
        if (header == null) return null;

        // The settings block gets an extra trailing float when modeFlag is set.
        if (!skipSettingsBlock(data, s)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipQuadArray(data, s)) return null;
        // The three trinket floats are read back to back and must all be finite; NaN or either
        // infinity rejects the record.
        Float tsGramsMin = readFloat(data, s);
        Float tsGramsMax = readFloat(data, s);
        Float tsMlMin = readFloat(data, s);
        if (tsGramsMin == null || tsGramsMax == null || tsMlMin == null
                || !Float.isFinite(tsGramsMin) || !Float.isFinite(tsGramsMax) || !Float.isFinite(tsMlMin)) {
            return null;
        }
        if (!skipBytes(data, s, 4)) return null;
        Float ssDuration = readFloat(data, s);
        // Because the check is written as !(x >= 0), NaN is rejected along with negative
        // durations.
        if (ssDuration == null || !(ssDuration >= 0)) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        // At most 4096 entries of 8 bytes, so the skip is at most 32768 bytes and the product
        // cannot overflow an int.
        Integer gcCount = readBoundedInt(data, s, 4096);
        if (gcCount == null) return null;
        if (!skipBytes(data, s, gcCount * 8)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 2)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readFloat(data, s) == null) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readFloat(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 2)) return null;
        if (!skipBytes(data, s, 4)) return null;
        // The triple is built only after every skip above has succeeded, so a truncated tail never
        // yields partial values.
        FloatTriple trinketServings = new FloatTriple(tsGramsMin, tsGramsMax, tsMlMin);

        // Filled by readEntries below with one TimerState per non-zero entry id.
        ArrayList<TimerState> timers = new ArrayList<>();
        if (!skipHeaderBlock(data, s)) return null;
        if (!skipPairs(data, s)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;

        if (!skipBlockA(data, s)) return null;

        // Only the timer entries are collected here.
        if (!readEntries(data, s, null, timers)) return null;

        if (readString(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 8)) return null;

        // The four completion fields are read without checks in between. Any null leaves
        // completion null, which rejects the record.
        Integer completionFlag = readInt32(data, s);
        Long blank0 = readLong64(data, s);
        Long unlockedHotItems = readLong64(data, s);
        Long hugCntAll = readLong64(data, s);
        CompletionState completion = null;
        if (completionFlag != null && blank0 != null
                && unlockedHotItems != null && hugCntAll != null) {
            // The 32-bit flag is widened as unsigned, so a stored -1 becomes 4294967295.
            completion = new CompletionState(completionFlag & 0xFFFFFFFFL, blank0,
                    unlockedHotItems, hugCntAll);
        }
        if (completion == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!checkBlock(data, s)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (readString(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipFlagsBlock(data, s)) return null;
        if (!checkStringList(data, s)) return null;
        if (!readStringPairs(data, s)) return null;
        if (!skipQuadArray(data, s)) return null;

        // Identity block; the short id and hex id are taken from the raw bytes of the first field.
        int nameStart = s.position;
        // All five identity fields are read before any is validated, so the cursor always advances
        // past the whole group.
        Long accountId = readLong64(data, s);
        Integer level = readInt32(data, s);
        String playerName = readString(data, s);
        Long createdAt = readLong64(data, s);
        Integer extra = readInt32(data, s);
        Quad identity = null;
        // The account id must be non-zero, level must be in 1..128, createdAt must be within the
        // two fixed bounds, and the name must be non-blank and at most 32 characters after
        // readString's trimming.
        if (accountId != null && level != null && playerName != null
                && createdAt != null && extra != null
                && accountId != 0L
                && level > 0 && level <= 128
                && createdAt >= 1500000000000L && createdAt <= 2200000000000L
                && !playerName.trim().isEmpty() && playerName.length() <= 32) {
            // Only letters, digits, space, underscore and hyphen are allowed.
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
            boolean plainName = true;
            for (int i = 0; i < playerName.length(); i++) {
                char c = playerName.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '-') {
                    plainName = false;
                    break;
                }
            }
            // The short id and hex id come from the first six raw bytes of the accountId field.
            // For example, bytes 34 12 AB CD EF 01 give shortId 0x1234 = 4660 and idHex
            // "ABCDEF01".
            if (plainName && nameStart + 6 <= data.length) {
                int shortId = data[nameStart] & 0xff | (data[nameStart + 1] & 0xff) << 8;
                String idHex = hexString(data, nameStart + 2, 4);
                // hexString returns "" when the range is invalid, so the length check rejects that
                // case. An all-zero id is rejected explicitly.
                if (idHex.length() == 8 && !"00000000".equals(idHex)) {
                    // The field order matters for the return below: first is level, second is
                    // shortId, third is the name and fourth is the hex id.
                    identity = new Quad(level, shortId, playerName, idHex);
                }
            }
        }
        if (identity == null) return null;

        // Optional team block; falls back to an empty name when it does not validate.
        String teamName = "";
        // Only the presence of the byte matters; its value is ignored. Any failure inside this
        // block leaves teamName empty instead of rejecting the record.
        if (readBoolean(data, s) != null) {
            // Up to 128 tags of 8 bytes each are skipped.
            Integer tagCount = readBoundedInt(data, s, 128);
            if (tagCount != null
                    && skipBytes(data, s, tagCount * 8)
                    && skipBytes(data, s, 4) && skipBytes(data, s, 8)
                    && skipBytes(data, s, 4) && readOptionalBlock(data, s) && readOptionalBlock(data, s)
                    && readOptionalBlock(data, s) && readString(data, s) != null
                    && skipBytes(data, s, 8) && skipBytes(data, s, 4)
                    && skipBytes(data, s, 4) && readBoolean(data, s) != null
                    && readBoolean(data, s) != null && skipBytes(data, s, 8)
                    && skipBytes(data, s, 4) && skipBytes(data, s, 8)
                    && skipQuadArray(data, s) && skipBytes(data, s, 4)
                    && readBoolean(data, s) != null) {
                // The seven team fields are read only after the long skip chain has succeeded.
                Long teamId = readLong64(data, s);
                String candidate = readString(data, s);
                Long teamSince = readLong64(data, s);
                Integer memberCount = readInt32(data, s);
                Long teamScore = readLong64(data, s);
                Boolean teamFlag = readBoolean(data, s);
                Integer teamRank = readInt32(data, s);
                // The team id must be positive, the member count must be in 1..100, the score must
                // be non-negative, and the name must be non-blank and at most 32 characters. The
                // flag and rank only need to be present.
                if (teamId != null && candidate != null && teamSince != null
                        && memberCount != null && teamScore != null
                        && teamFlag != null && teamRank != null
                        && teamId > 0L && !candidate.isEmpty()
                        && memberCount > 0 && memberCount <= 100
                        && teamScore >= 0L && !candidate.trim().isEmpty()
                        && candidate.length() <= 32) {
                    // Applies the same character rule as the player name.
                    boolean plainTeamName = true;
                    for (int i = 0; i < candidate.length(); i++) {
                        char c = candidate.charAt(i);
                        if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '-') {
                            plainTeamName = false;
                            break;
                        }
                    }
                    if (plainTeamName) {
                        teamName = candidate;
                    }
                }
            }
        }

        // Quad values are cast back to String for the name and hex id. The level passes through
        // Codes.fromCode, and the remaining fields are copied from the triple, the completion
        // state and the earlier reads.
        return new CombatStats(magic, (String) identity.third, Codes.fromCode(identity.first),
                (String) identity.fourth, identity.second, trinketServings.first,
                trinketServings.second, trinketServings.third, completion.code,
                completion.first, completion.second, completion.third, timers, rufBase,
                params, lastRun.millis, header, teamName);
    }

    /**
     * Parses the variant layout of a record.
     * Returns null if the data does not match the layout.
     */
    public static VariantFile parseVariant(byte[] data) {
        // Same minimum as parseFile: the leading 64-bit value needs eight bytes.
        if (data.length < 8) return null;

        ByteBufferReader s = new ByteBufferReader();

        // Unlike parseFile there is no lower bound of 1000 and no comparison with a separate
        // 32-bit read; only a zero value is rejected.
        Long magic64 = readLong64(data, s);
        if (magic64 == null || magic64 == 0L) return null;

        if (!readIdString(data, s)) return null;
        if (!skipBytes(data, s, 40)) return null;
        if (!skipBytes(data, s, 6)) return null;
        if (readCurveTable(data, s) == null) return null;
        // These 12 bytes cover the same span parseFile spends on rufBase plus its 8-byte skip, but
        // nothing is validated here.
        if (!skipBytes(data, s, 12)) return null;
        if (readSizedValue(data, s) == null) return null;
        if (!readBlockB(data, s)) return null;
        if (!readSection(data, s)) return null;
        // The header record is discarded, but it must still validate, and it still depends on
        // readSection having run just before.
        if (readHeaderRecord(data, s) == null) return null;
        if (!skipSettingsBlock(data, s)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipQuadArray(data, s)) return null;

        Float tsGramsMin = readFloat(data, s);
        Float tsGramsMax = readFloat(data, s);
        Float tsMlMin = readFloat(data, s);
        if (tsGramsMin == null || tsGramsMax == null || tsMlMin == null
                || !Float.isFinite(tsGramsMin) || !Float.isFinite(tsGramsMax) || !Float.isFinite(tsMlMin)) {
            return null;
        }
        if (!skipBytes(data, s, 4)) return null;
        Float ssDuration = readFloat(data, s);
        if (ssDuration == null || !(ssDuration >= 0)) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        Integer gcCount = readBoundedInt(data, s, 4096);
        if (gcCount == null) return null;
        if (!skipBytes(data, s, gcCount * 8)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 2)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readFloat(data, s) == null) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readFloat(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 2)) return null;
        if (!skipBytes(data, s, 4)) return null;
        FloatTriple trinketServings = new FloatTriple(tsGramsMin, tsGramsMax, tsMlMin);

        // Receives the unsigned ids of non-zero entries from readEntries.
        ArrayList<Long> rollPool = new ArrayList<>();
        if (!skipHeaderBlock(data, s)) return null;
        if (!skipPairs(data, s)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBlockA(data, s)) return null;
        // Passing null for timers collects ids only, the reverse of parseFile's call.
        if (!readEntries(data, s, rollPool, null)) return null;
        if (readString(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 8)) return null;
        // These 28 bytes (4 + 8 + 8 + 8) occupy the span where parseFile reads its completion
        // fields; here they are skipped unchecked.
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!checkBlock(data, s)) return null;
        if (!skipBytes(data, s, 8)) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (readString(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (!skipFlagsBlock(data, s)) return null;
        if (!checkStringList(data, s)) return null;
        if (!readStringPairs(data, s)) return null;
        if (!skipQuadArray(data, s)) return null;
        // After the trailing quad array, 8 bytes are skipped before the variant header.
        if (!skipBytes(data, s, 8)) return null;

        // All three must be present, but the reserved value itself is never checked.
        Integer variant = readInt32(data, s);
        Integer version = readInt32(data, s);
        Integer reserved = readInt32(data, s);
        if (variant == null || version == null || reserved == null) return null;
        // Sixteen bytes in total (12 then 4) separate the header from the variant argument.
        if (!skipBytes(data, s, 12)) return null;
        if (!skipBytes(data, s, 4)) return null;

        Integer variantArg = readInt32(data, s);
        if (variantArg == null) return null;
        // Only variant codes 0 through 8 are accepted.
        if (variant < 0 || variant > 8) return null;
        // Variant 6 requires a non-zero argument, all others a zero one.
        if (variant == 6 ? variantArg == 0 : variantArg != 0) return null;

        // Both stay zero unless the extended tail below is parsed.
        long characterId;
        long encounterCount;
        // The tail is parsed only when modeFlag is set and the variant is 1. Every other case
        // returns zeros and does not require the record to end at any particular point.
        if (Boolean.TRUE.equals(modeFlag.get()) && variant == 1) {
            // This fixed prefix is 55 bytes: 16 + 1 + 4 + 1 + 1 + 8 + 8 + 4 + 4 + 8.
            if (!skipBytes(data, s, 16) || readBoolean(data, s) == null || !skipBytes(data, s, 4)
                    || readBoolean(data, s) == null || readBoolean(data, s) == null
                    || !skipBytes(data, s, 8) || !skipBytes(data, s, 8) || !skipBytes(data, s, 4)
                    || !skipBytes(data, s, 4) || !skipBytes(data, s, 8)) {
                return null;
            }
            Boolean hasTail = readBoolean(data, s);
            // Because && binds tighter than ||, the quad array is read only when this flag byte is
            // zero. When the byte is non-zero, the 4-byte skip follows directly.
            if (hasTail == null || !hasTail && !skipQuadArray(data, s) || !skipBytes(data, s, 4)
                    || readBoolean(data, s) == null || readBoolean(data, s) == null) {
                return null;
            }
            Integer tailCount = readBoundedInt(data, s, 128);
            // After the tags and the string, exactly 8 bytes must remain, so both surplus and
            // missing data are rejected.
            if (tailCount == null || !skipBytes(data, s, tailCount * 8) || readString(data, s) == null
                    || data.length - s.position != 8) {
                return null;
            }
            Integer rawCharacterId = readInt32(data, s);
            Integer rawEncounterCount = readInt32(data, s);
            // The position check confirms that the two int32 reads consumed the last bytes of the
            // input.
            if (rawCharacterId == null || rawEncounterCount == null || s.position != data.length) {
                return null;
            }
            // Both values are widened as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than
            // -1.
            characterId = rawCharacterId & 0xFFFFFFFFL;
            encounterCount = rawEncounterCount & 0xFFFFFFFFL;
        } else {
            characterId = 0L;
            encounterCount = 0L;
        }

        // The magic and version are reported as unsigned 32-bit values, while the variant code is
        // already known to be 0..8.
        return new VariantFile(
                magic64 & 0xFFFFFFFFL,
                variant,
                version & 0xFFFFFFFFL,
                trinketServings.first,
                trinketServings.second,
                trinketServings.third,
                rollPool,
                characterId,
                encounterCount);
    }

    /** Runs parseVariant with the extended layout enabled for the current thread. */
    public static VariantFile parseVariantInMode(byte[] data) {
        // The previous value must be non-null; requireNonNull throws NullPointerException before
        // the flag is changed.
        ThreadLocal<Boolean> flag = modeFlag;
        Boolean previous = flag.get();
        Objects.requireNonNull(previous);
        // The finally block restores the earlier value even if parsing throws. Nested calls on the
        // same thread therefore leave the flag as they found it.
        flag.set(Boolean.TRUE);
        try {
            return parseVariant(data);
        } finally {
            flag.set(previous);
        }
    }

    /**
     * Parses an entity position record, or returns null when the body is too short or its count
     * is out of range. Bytes after the last child id are ignored.
     */
    public static EntityPosition parseFlagged(byte[] data) {
        // Layout: u32 actor type, u32 entity id, f32 x, y, heading, i32 n, then n u32 child ids.
        ByteBufferReader s = new ByteBufferReader();
        Integer actorType = readInt32(data, s);
        Integer entityId = readInt32(data, s);
        Float x = readFloat(data, s);
        Float y = readFloat(data, s);
        Float heading = readFloat(data, s);
        Integer count = readBoundedInt(data, s, 4096);
        if (actorType == null || entityId == null || x == null || y == null || heading == null || count == null) {
            return null;
        }
        ArrayList<Long> childIds = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Integer childId = readInt32(data, s);
            if (childId == null) return null;
            childIds.add(childId & 0xffffffffL);
        }
        return new EntityPosition(actorType & 0xffffffffL, entityId & 0xffffffffL, x, y, heading, childIds);
    }

    /** Upper-case hex of the given byte range, or "" when the range is invalid. */
    public static String hexString(byte[] data, int offset, int length) {
        // Rejects a negative offset, a zero length and ranges past the end. For example, bytes 0A
        // FF give "0AFF".
        if (offset >= 0 && length > 0 && offset + length <= data.length) {
            StringBuilder hex = new StringBuilder(length * 2);
            for (int i = 0; i < length; i++) {
                // Masking with 0xFF keeps a negative byte from formatting as eight hex digits, and
                // Locale.US keeps the digits ASCII.
                hex.append(String.format(Locale.US, "%02X", data[offset + i] & 0xFF));
            }
            return hex.toString();
        }
        return "";
    }

    /** Entry list; collects non-zero ids and/or timer states when the lists are given. */
    public static boolean readEntries(byte[] data, ByteBufferReader s,
                                      ArrayList<Long> rollPool, ArrayList<TimerState> timers) {
        // A leading quad array is skipped before the entry count.
        if (!skipQuadArray(data, s)) return false;
        // Each entry is 28 bytes: 8 raw bytes, an id, a float rate, a ttl and a 64-bit start time.
        Integer spawnRefCount = readBoundedInt(data, s, 4096);
        if (spawnRefCount == null) return false;
        for (int i = 0; i < spawnRefCount; i++) {
            // Records where the 8 raw bytes begin, so the timer key can be taken from them after
            // the cursor has moved on.
            int idPos = s.position;
            if (!skipBytes(data, s, 8)) return false;
            Integer positiveId = readInt32(data, s);
            Float spawnRate = readFloat(data, s);
            if (positiveId == null || spawnRate == null) return false;
            Integer ttl = readInt32(data, s);
            // A ttl outside 0..1,000,000 rejects the whole list, not just the entry.
            if (ttl == null || ttl < 0 || ttl > 1_000_000) return false;
            Long startTime = readLong64(data, s);
            if (startTime == null) return false;
            // Entries with id zero are still fully validated but added to neither list.
            long unsignedId = positiveId & 0xFFFFFFFFL;
            if (rollPool != null && unsignedId != 0) rollPool.add(unsignedId);
            if (timers != null && unsignedId != 0) {
                // The timer key is the lowercase hex of the entry's first 8 bytes. For example,
                // bytes 01 02 ... 08 give "0102030405060708".
                timers.add(new TimerState(spawnRate, unsignedId, ttl & 0xFFFFFFFFL, startTime,
                        hexString(data, idPos, 8).toLowerCase(Locale.US)));
            }
        }
        return true;
    }

    /** Section block; on success its raw bytes are stored in the reader. */
    public static boolean readSection(byte[] data, ByteBufferReader s) {
        // Marks the section start so its exact raw bytes can be copied at the end.
        int start = s.position;
        Integer id = readInt32(data, s);
        Integer flag = readUInt16(data, s);
        // The id must be in 0..200 and the flag in 0..2; readUInt16 never returns a negative
        // value.
        if (id == null || flag == null || id < 0 || id > 200 || flag > 2) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        // Up to 4096 entries of 4 bytes, so at most 16384 bytes are skipped.
        Integer count2 = readBoundedInt(data, s, 4096);
        if (count2 == null) return false;
        if (!skipBytes(data, s, count2 * 4)) return false;
        // Three record lists and a table follow. Their sizes vary, so they must be walked rather
        // than skipped.
        if (!skipRecords(data, s)) return false;
        if (!skipRecords(data, s)) return false;
        if (!skipRecords(data, s)) return false;
        if (!skipTableEntries(data, s)) return false;
        Integer value = readInt32(data, s);
        // A value outside 0..100 means the bytes are not a section.
        if (value == null || value < 0 || value > 100) return false;
        if (readString(data, s) == null) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        // These 5 bytes occupy the span where readHeaderRecord reads its five uint8 fields.
        if (!skipBytes(data, s, 5)) return false;
        Float scale = readFloat(data, s);
        // Scale must be strictly between 0 and 10. Written this way, NaN fails both comparisons
        // and is rejected.
        if (scale == null || !(scale > 0) || !(scale < 10)) return false;
        if (readString(data, s) == null) return false;
        if (readString(data, s) == null) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (readBoolean(data, s) == null) return false;
        if (readBoolean(data, s) == null) return false;
        if (readBoolean(data, s) == null) return false;
        if (readBoolean(data, s) == null) return false;
        // The extended layout carries 4 extra bytes at the end of the section.
        if (Boolean.TRUE.equals(modeFlag.get()) && !skipBytes(data, s, 4)) return false;
        // Overwrites any earlier s.data, so only the most recent successful section is kept for
        // readHeaderRecord.
        s.data = Arrays.copyOfRange(data, start, s.position);
        return true;
    }

    /**
     * Parameter block: 20 longs, a float grid, 10 longs, float values (some taken
     * from the longs in the extended layout), an optional int, 6 longs and
     * three length-prefixed long lists.
     */
    public static ParamSet readCurveTable(byte[] data, ByteBufferReader s) {
        // The 20 longs are kept, and five of them may be overwritten below.
        long[] prefs = new long[20];
        for (int i = 0; i < 20; i++) {
            Long v = readLong64(data, s);
            if (v == null) return null;
            prefs[i] = v;
        }
        // The extended layout has 29 grid floats instead of 43; they are only checked for
        // presence.
        int gridCells = (Boolean.TRUE.equals(modeFlag.get())) ? 29 : 43;
        for (int i = 0; i < gridCells; i++) {
            if (readFloat(data, s) == null) return null;
        }
        // These 10 longs are read and discarded.
        for (int i = 0; i < 10; i++) {
            if (readLong64(data, s) == null) return null;
        }
        // These four floats are always read from the stream, whatever the mode.
        Float ownedCabinetEnded = readFloat(data, s);
        Float ownedCabinetRank = readFloat(data, s);
        Float ownedCabinetPerf = readFloat(data, s);
        Float organization = readFloat(data, s);
        // In the extended layout these five values come from prefs[3], [6], [9], [12] and [14]
        // instead of the stream, so the stream is 20 bytes shorter. For example, prefs[3] = 7
        // gives 7.0f, which rounds back to 7.
        Float broadsword = Boolean.TRUE.equals(modeFlag.get()) ? Float.valueOf(prefs[3]) : readFloat(data, s);
        Float hotitem = Boolean.TRUE.equals(modeFlag.get()) ? Float.valueOf(prefs[6]) : readFloat(data, s);
        Float ownedCabinet = Boolean.TRUE.equals(modeFlag.get()) ? Float.valueOf(prefs[9]) : readFloat(data, s);
        Float rufScale = Boolean.TRUE.equals(modeFlag.get()) ? Float.valueOf(prefs[12]) : readFloat(data, s);
        Float jewelryBox = Boolean.TRUE.equals(modeFlag.get()) ? Float.valueOf(prefs[14]) : readFloat(data, s);
        // Float.valueOf never returns null, so this check can only fail in the standard layout,
        // when a stream read runs out.
        if (broadsword == null || hotitem == null || ownedCabinet == null
                || rufScale == null || jewelryBox == null) return null;

        if (ownedCabinetEnded == null || ownedCabinetRank == null
                || ownedCabinetPerf == null || organization == null) return null;
        // Math.round on a float returns an int, so each slot ends up holding a rounded value; for
        // example, 2.6f is stored as 3.
        prefs[3] = Math.round(broadsword);
        prefs[6] = Math.round(hotitem);
        prefs[9] = Math.round(ownedCabinet);
        prefs[12] = Math.round(rufScale);
        prefs[14] = Math.round(jewelryBox);

        // An int32 follows when the flag is not set.
        Boolean stuffsStored = readBoolean(data, s);
        // A true flag means no int32 follows.
        if (stuffsStored == null) return null;
        if (!stuffsStored) {
            if (readInt32(data, s) == null) return null;
        }

        // The six coupon longs are kept and passed into ParamSet.
        long[] coupon = new long[6];
        for (int i = 0; i < 6; i++) {
            Long c = readLong64(data, s);
            if (c == null) return null;
            coupon[i] = c;
        }
        // 24 bytes are skipped without inspection.
        if (!skipBytes(data, s, 24)) return null;

        // Three length-prefixed uint64 lists
        for (int i = 0; i < 3; i++) {
            // Each list holds at most 4096 entries of 8 bytes, so each skip is at most 32768
            // bytes.
            Integer len = readInt32(data, s);
            if (len == null || len < 0 || len > 4096) return null;
            if (!skipBytes(data, s, len * 8)) return null;
        }

        // A fixed 36-byte tail closes the table.
        if (!skipBytes(data, s, 36)) return null;

        // Negative values are clamped to zero: -1.4f rounds to -1 and is stored as 0.
        return new ParamSet(prefs, coupon,
                Math.max(0, Math.round(ownedCabinetEnded)),
                Math.max(0, Math.round(ownedCabinetRank)),
                Math.max(0, Math.round(ownedCabinetPerf)));
    }

    public static boolean readBlockB(byte[] data, ByteBufferReader s) {
        // Up to 4096 4-byte index entries and a string come first, then a fixed 45 bytes: four
        // 4-byte fields, a boolean, 8 bytes and five more 4-byte fields.
        Integer indexCount = readInt32(data, s);
        if (indexCount == null || indexCount < 0 || indexCount > 4096) return false;
        if (!skipBytes(data, s, indexCount * 4)) return false;
        if (readString(data, s) == null) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (readBoolean(data, s) == null) return false;
        if (!skipBytes(data, s, 8)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        return skipBytes(data, s, 4);
    }

    /** Sized byte value, read as a little-endian number when it fits in 8 bytes. */
    public static TimeValue readSizedValue(byte[] data, ByteBufferReader s) {
        // An 8-byte prefix and a boolean come before the size.
        if (!skipBytes(data, s, 8)) return null;
        if (readBoolean(data, s) == null) return null;
        Integer size = readInt32(data, s);
        if (size == null || size < 0) return null;
        byte[] value = null;
        // Comparing against the remaining bytes, rather than adding size to the position, avoids
        // int overflow for large sizes.
        if (s.position >= 0 && size <= data.length - s.position) {
            value = new byte[size];
            System.arraycopy(data, s.position, value, 0, size);
            s.position += size;
        }
        if (value == null) return null;
        // A second length-prefixed span follows. It has no fixed bound, but skipBytes still checks
        // it against the data length.
        Integer length = readInt32(data, s);
        if (length == null || length < 0) return null;
        if (!skipBytes(data, s, length)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (readBoolean(data, s) == null) return null;
        long millis = 0L;
        // Only values of 8 bytes or fewer are decoded, little-endian. For example, 10 27 gives
        // 0x2710 = 10000. Longer values and an empty value leave millis at 0.
        if (value.length <= 8) {
            for (int i = 0; i < value.length; i++) {
                millis |= (value[i] & 0xFFL) << (8 * i);
            }
        }
        return new TimeValue(millis);
    }

    /** Header record; captures its raw bytes and the last section bytes. */
    public static HeaderRecord readHeaderRecord(byte[] data, ByteBufferReader s) {
        // Shares readSection's layout with three differences: six fixed fields after id and flag
        // instead of five, no string after value, and five uint8 fields where readSection skips 5
        // bytes.
        int start = s.position;
        Integer rowid = readInt32(data, s);
        Integer flagsWord = readUInt16(data, s);
        if (rowid == null || flagsWord == null || rowid < 0 || rowid > 200 || flagsWord > 2) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        Integer count2 = readBoundedInt(data, s, 4096);
        if (count2 == null) return null;
        if (!skipBytes(data, s, count2 * 4)) return null;
        if (!skipRecords(data, s)) return null;
        if (!skipRecords(data, s)) return null;
        if (!skipRecords(data, s)) return null;
        if (!skipTableEntries(data, s)) return null;
        Integer value = readInt32(data, s);
        if (value == null || value < 0 || value > 100) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (!skipBytes(data, s, 4)) return null;
        // All five bytes must exist, but only start2 and tailChr are passed to the constructor.
        Integer tailRufItem = readUInt8(data, s);
        Integer presetEquipmentCount = readUInt8(data, s);
        Integer start2 = readUInt8(data, s);
        Integer tailChr = readUInt8(data, s);
        Integer boonChoices = readUInt8(data, s);
        if (tailRufItem == null || presetEquipmentCount == null || start2 == null
                || tailChr == null || boonChoices == null) {
            return null;
        }
        Float displayScale = readFloat(data, s);
        // Accepts display scales strictly inside 0..10 only; NaN fails both comparisons.
        if (displayScale == null || !(displayScale > 0) || !(displayScale < 10)) return null;
        if (readString(data, s) == null) return null;
        if (readString(data, s) == null) return null;
        if (!skipBytes(data, s, 4)) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (readBoolean(data, s) == null) return null;
        if (Boolean.TRUE.equals(modeFlag.get()) && !skipBytes(data, s, 4)) return null;
        // b receives this record's own raw bytes, and c_2 receives the array readSection left in
        // s.data.
        HeaderRecord info = new HeaderRecord(start2, tailChr);
        info.raw = Arrays.copyOfRange(data, start, s.position);
        // The array is shared with the reader, not copied again here.
        info.section = s.data;
        return info;
    }

    public static Boolean readBoolean(byte[] data, ByteBufferReader s) {
        // Any non-zero byte reads as true. Null data, a null reader or an exhausted buffer gives
        // null and leaves the cursor where it was.
        if (data != null && s != null) {
            int pos = s.position;
            if (pos >= 0 && pos + 1 <= data.length) {
                boolean value = data[pos] != 0;
                s.position = pos + 1;
                return value;
            }
        }
        return null;
    }

    /** int32 in the range [0, max], or null. */
    public static Integer readBoundedInt(byte[] data, ByteBufferReader s, int max) {
        // A failed read and an out-of-range value both give null. The cursor still advances by 4
        // in the out-of-range case.
        Integer value = readInt32(data, s);
        if (value != null && value >= 0 && value <= max) {
            return value;
        }
        return null;
    }

    public static Integer readInt32(byte[] data, ByteBufferReader s) {
        // Signed little-endian: 01 00 00 00 gives 1, and FF FF FF FF gives -1.
        if (data != null && s != null) {
            int pos = s.position;
            if (pos >= 0 && pos + 4 <= data.length) {
                int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
                        | (data[pos + 3] & 0xff) << 24;
                s.position = pos + 4;
                return value;
            }
        }
        return null;
    }

    public static Long readLong64(byte[] data, ByteBufferReader s) {
        // Little-endian over eight bytes. For example, 01 followed by seven zero bytes gives 1;
        // the cursor moves only when all eight bytes exist.
        int pos = s.position;
        if (pos >= 0) {
            int end = pos + 8;
            if (end <= data.length) {
                long value = data[pos] & 0xffL | (data[pos + 1] & 0xffL) << 8 | (data[pos + 2] & 0xffL) << 16
                        | (data[pos + 3] & 0xffL) << 24 | (data[pos + 4] & 0xffL) << 32
                        | (data[pos + 5] & 0xffL) << 40 | (data[pos + 6] & 0xffL) << 48
                        | (data[pos + 7] & 0xffL) << 56;
                s.position = end;
                return value;
            }
        }
        return null;
    }

    /**
     * Length-prefixed string of up to 4096 bytes: UTF-16LE for even lengths,
     * UTF-8 for odd ones; NUL characters are removed and the result trimmed.
     */
    public static String readString(byte[] data, ByteBufferReader s) {
        // The length prefix counts bytes, not characters. For example, 41 00 42 00 with length 4
        // decodes as UTF-16LE to "AB", while a length of 3 decodes as UTF-8.
        Integer length = readInt32(data, s);
        if (length != null && length >= 0 && length <= 4096) {
            // On failure the cursor has already moved past the 4-byte prefix, so callers abandon
            // the reader.
            if (length + s.position <= data.length) {
                // An empty string consumes only the prefix.
                if (length == 0) {
                    return "";
                }
                String value = length % 2 == 0
                        ? new String(data, s.position, length, StandardCharsets.UTF_16LE)
                        : new String(data, s.position, length, StandardCharsets.UTF_8);
                // The cursor moves by the raw byte length even when removing NULs and trimming
                // shortens the returned text.
                s.position += length;
                return value.replace("\0", "").trim();
            }
        }
        return null;
    }

    public static Float readFloat(byte[] data, ByteBufferReader s) {
        // Reinterprets the raw bits: 0x3F800000 gives 1.0f. NaN and infinities pass through
        // unchanged for callers to judge.
        Integer bits = readInt32(data, s);
        if (bits == null) {
            return null;
        }
        return Float.intBitsToFloat(bits);
    }

    /**
     * Unsigned little-endian, always in 0..65535.
     */
    public static Integer readUInt16(byte[] data, ByteBufferReader s) {
        int pos = s.position;
        if (pos >= 0 && pos + 2 <= data.length) {
            int value = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
            s.position = pos + 2;
            return value;
        }
        return null;
    }

    /**
     * Unsigned, always in 0..255.
     */
    public static Integer readUInt8(byte[] data, ByteBufferReader s) {
        int pos = s.position;
        if (pos >= 0) {
            int end = pos + 1;
            if (end <= data.length) {
                int value = data[pos] & 0xff;
                s.position = end;
                return value;
            }
        }
        return null;
    }

    /**
     * A negative count is rejected, and a zero count succeeds without moving. Callers multiply
     * bounded counts by 4 or 8, which keeps the counts far from int overflow.
     */
    public static boolean skipBytes(byte[] data, ByteBufferReader s, int count) {
        if (data != null && s != null && count >= 0) {
            int pos = s.position;
            if (pos >= 0 && pos + count <= data.length) {
                s.position = pos + count;
                return true;
            }
        }
        return false;
    }

    /**
     * Always 20 bytes on success: 4 + 4 + 8 plus four boolean bytes.
     */
    public static boolean skipFlagsBlock(byte[] data, ByteBufferReader s) {
        return skipBytes(data, s, 4) && skipBytes(data, s, 4) && skipBytes(data, s, 8)
                && readBoolean(data, s) != null && readBoolean(data, s) != null
                && readBoolean(data, s) != null && readBoolean(data, s) != null;
    }

    /** Quad array followed by a bounded list of 8-byte pairs. */
    public static boolean readPairList(byte[] data, ByteBufferReader s) {
        // The quad array comes before the pair count.
        if (!skipQuadArray(data, s)) return false;
        Integer pairCount = readBoundedInt(data, s, 4096);
        if (pairCount == null) return false;
        for (int i = 0; i < pairCount; i++) {
            // Each pair is two 4-byte halves, 8 bytes in all.
            if (!skipBytes(data, s, 4) || !skipBytes(data, s, 4)) return false;
        }
        return true;
    }

    /** Bounded list of pair lists. */
    public static boolean skipRecords(byte[] data, ByteBufferReader s) {
        // Each record is a pair list, so records must be walked one at a time.
        Integer recordCount = readBoundedInt(data, s, 4096);
        if (recordCount == null) return false;
        for (int i = 0; i < recordCount; i++) {
            if (!readPairList(data, s)) return false;
        }
        return true;
    }

    /**
     * The extended layout appends one float, which must be present but is not range-checked.
     */
    public static boolean skipSettingsBlock(byte[] data, ByteBufferReader s) {
        return readBoolean(data, s) != null && skipBytes(data, s, 8) && skipBytes(data, s, 4)
                && readString(data, s) != null && skipBytes(data, s, 4) && skipBytes(data, s, 4)
                && readBoolean(data, s) != null && skipBytes(data, s, 4) && readBoolean(data, s) != null
                && skipBytes(data, s, 4) && skipBytes(data, s, 4) && skipBytes(data, s, 4)
                && readBoolean(data, s) != null && readBoolean(data, s) != null
                && readBoolean(data, s) != null && readBoolean(data, s) != null
                && readBoolean(data, s) != null
                && (!Boolean.TRUE.equals(modeFlag.get()) || readFloat(data, s) != null);
    }

    /** Bounded list of string pairs. */
    public static boolean readStringPairs(byte[] data, ByteBufferReader s) {
        // Both strings of each pair must decode; their text is discarded.
        Integer rarityCount = readBoundedInt(data, s, 4096);
        if (rarityCount == null) return false;
        for (int i = 0; i < rarityCount; i++) {
            if (readString(data, s) == null) return false;
            if (readString(data, s) == null) return false;
        }
        return true;
    }

    public static boolean checkBlock(byte[] data, ByteBufferReader s) {
        // A fixed 24 bytes and a boolean come first, then up to 4096 8-byte entries, a boolean and
        // a string.
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 4)) return false;
        if (!skipBytes(data, s, 8)) return false;
        if (!skipBytes(data, s, 8)) return false;
        if (readBoolean(data, s) == null) return false;
        Integer subCount = readBoundedInt(data, s, 4096);
        if (subCount == null) return false;
        if (!skipBytes(data, s, subCount * 8)) return false;
        if (readBoolean(data, s) == null) return false;
        if (readString(data, s) == null) return false;
        return true;
    }

    /**
     * Length-prefixed array of 4-byte values, skipped.
     */
    public static boolean skipQuadArray(byte[] data, ByteBufferReader s) {
        // At most 4096 entries of 4 bytes each, so no more than 16384 bytes are skipped.
        Integer entryCount = readBoundedInt(data, s, 4096);
        if (entryCount == null) return false;
        return skipBytes(data, s, entryCount * 4);
    }

    /**
     * 4 bytes, a bool, 4 bytes and a string.
     */
    public static boolean readIdString(byte[] data, ByteBufferReader s) {
        // The string must be well formed, but its value is not returned.
        if (!skipBytes(data, s, 4)) return false;
        if (readBoolean(data, s) == null) return false;
        if (!skipBytes(data, s, 4)) return false;
        return readString(data, s) != null;
    }

    public static boolean skipPairs(byte[] data, ByteBufferReader s) {
        // Always 18 bytes on success: two 8-byte fields and two boolean bytes.
        if (!skipBytes(data, s, 8)) return false;
        if (!skipBytes(data, s, 8)) return false;
        if (readBoolean(data, s) == null) return false;
        return readBoolean(data, s) != null;
    }

    /** Presence flag followed by 8 bytes when set. */
    public static boolean readOptionalBlock(byte[] data, ByteBufferReader s) {
        // Consumes 1 byte when the flag is zero and 9 bytes when it is non-zero.
        Boolean present = readBoolean(data, s);
        if (present == null) return false;
        if (present && !skipBytes(data, s, 8)) return false;
        return true;
    }
}
