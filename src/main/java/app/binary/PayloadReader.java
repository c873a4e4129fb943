/*
 * Reader over a studio or housing payload, which AppDataUtils.parseStudioSection and
 * parseHousingState walk field by field. The payload is little-endian; buffer is the ByteBuffer
 * over it, which the parsers also read plain ints, shorts and longs from directly, so every read here
 * moves the same cursor. Ids are 64-bit numbers given as decimal text, sheet ids are unsigned
 * 32-bit numbers, strings are a byte count followed by UTF-16LE text, and a malformed field
 * throws IllegalArgumentException ("Failed requirement.").
 */
package app.binary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadReader {
    /**
     * The little-endian ByteBuffer over the payload, positioned at the next field.
     */
    public final ByteBuffer buffer;

    /**
     * A reader at the start of payload.
     */
    public PayloadReader(byte[] payload) {
        this.buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * An id: a 64-bit number, as decimal text; bytes 2A 00 00 00 00 00 00 00 give "42".
     */
    public final String readId() {
        return String.valueOf(buffer.getLong());
    }

    /**
     * The key of an inventory item, its sheet id, as {"sheetId": n}. Furniture and consumable
     * items share this layout; furniture only tells the caller's kind, whose own fields follow
     * the key.
     */
    public final JSONObject readItemKey(boolean furniture) throws JSONException {
        return new JSONObject().put("sheetId", readUnsignedInt());
    }

    /**
     * Skips a block the parsers do not use: a 32-bit byte count and that many bytes.
     */
    public final void skipBlock() {
        int length = buffer.getInt();
        // position throws IllegalArgumentException for a negative count or one past the end.
        buffer.position(buffer.position() + length);
    }

    /**
     * A string: a 32-bit byte count, which must be even and fit in the rest of the payload, then
     * UTF-16LE text; NUL characters are removed and the result trimmed, as the app's other
     * readers do.
     */
    public final String readString() {
        int length = buffer.getInt();
        if (length < 0 || length % 2 != 0 || length > buffer.remaining()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String text = new String(buffer.array(), buffer.position(), length, StandardCharsets.UTF_16LE);
        buffer.position(buffer.position() + length);
        return text.replace("\0", "").trim();
    }

    /**
     * A sheet id or colour value: an unsigned 32-bit number; bytes FF FF FF FF give 4294967295.
     */
    public final long readUnsignedInt() {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * A flag: one byte, 0 for false and 1 for true; any other value is malformed.
     */
    public final boolean readFlag() {
        int value = buffer.get() & 0xFF;
        if (value > 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return value == 1;
    }

    /**
     * A costume: its instance id then its sheet id, as {"instanceId": id, "sheetId": n}.
     */
    public final JSONObject readCostume() throws JSONException {
        String instanceId = readId();
        return new JSONObject().put("instanceId", instanceId).put("sheetId", readUnsignedInt());
    }

    /**
     * A count of the entries that follow: a 32-bit number that must not be negative nor exceed
     * the bytes left, since every entry takes at least one byte.
     */
    public final int readCount() {
        int count = buffer.getInt();
        if (count < 0 || count > buffer.remaining()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return count;
    }

    /**
     * A 32-bit float, such as the height modifier of an appearance or the seconds of a placement
     * time; bytes 00 00 80 3F give 1.0.
     */
    public final float readFloat() {
        return buffer.getFloat();
    }
}
