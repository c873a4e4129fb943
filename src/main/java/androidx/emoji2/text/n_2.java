/*
 * Reader over a studio or housing payload, which AppDataUtils.parseStudioSection and
 * parseHousingState walk field by field. The payload is little-endian; b is the ByteBuffer over
 * it, which the parsers also read plain ints, shorts and longs from directly, so every read here
 * moves the same cursor. Ids are 64-bit numbers given as decimal text, sheet ids are unsigned
 * 32-bit numbers, strings are a byte count followed by UTF-16LE text, and a malformed field
 * throws IllegalArgumentException ("Failed requirement.").
 *
 * The same class also serves as the mini map's ChromeListener, holding the capture service in b.
 */
package androidx.emoji2.text;

import app.overlay.ChromeListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class n_2 implements ChromeListener {
    /**
     * The little-endian ByteBuffer over the payload, positioned at the next field; as the mini
     * map's ChromeListener, the capture service.
     */
    public final Object b;

    /**
     * A reader at the start of payload.
     */
    public n_2(byte[] payload) {
        this.b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The mini map's ChromeListener holding the capture service in b; kind (24 at its one caller)
     * selects nothing here.
     */
    public n_2(int kind, Object b) {
        this.b = b;
    }

    /**
     * An id: a 64-bit number, as decimal text; bytes 2A 00 00 00 00 00 00 00 give "42".
     */
    public final String A() {
        return String.valueOf(((ByteBuffer) this.b).getLong());
    }

    /**
     * The key of an inventory item, its sheet id, as {"sheetId": n}. Furniture and consumable
     * items share this layout; furniture only tells the caller's kind, whose own fields follow
     * the key.
     */
    public final JSONObject B(boolean furniture) throws JSONException {
        return new JSONObject().put("sheetId", F());
    }

    /**
     * Skips a block the parsers do not use: a 32-bit byte count and that many bytes.
     */
    public final void C() {
        ByteBuffer buffer = (ByteBuffer) this.b;
        int length = buffer.getInt();
        // position throws IllegalArgumentException for a negative count or one past the end.
        buffer.position(buffer.position() + length);
    }

    /**
     * A string: a 32-bit byte count, which must be even and fit in the rest of the payload, then
     * UTF-16LE text; NUL characters are removed and the result trimmed, as the app's other
     * readers do.
     */
    public final String E() {
        ByteBuffer buffer = (ByteBuffer) this.b;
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
    public final long F() {
        return ((ByteBuffer) this.b).getInt() & 0xFFFFFFFFL;
    }

    /**
     * A flag: one byte, 0 for false and 1 for true; any other value is malformed.
     */
    public final boolean w() {
        int value = ((ByteBuffer) this.b).get() & 0xFF;
        if (value > 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return value == 1;
    }

    /**
     * A costume: its instance id then its sheet id, as {"instanceId": id, "sheetId": n}.
     */
    public final JSONObject x() throws JSONException {
        String instanceId = A();
        return new JSONObject().put("instanceId", instanceId).put("sheetId", F());
    }

    /**
     * A count of the entries that follow: a 32-bit number that must not be negative nor exceed
     * the bytes left, since every entry takes at least one byte.
     */
    public final int y() {
        ByteBuffer buffer = (ByteBuffer) this.b;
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
    public final float z() {
        return ((ByteBuffer) this.b).getFloat();
    }
}
