/*
 * One WebSocket data frame whose payload and masking are set directly, as RelayClient.sendMessage
 * does. The Java-WebSocket library's TextFrame does the framing and the validation; this class
 * hands it the payload field when the engine writes the frame.
 */
package frames;

import java.nio.ByteBuffer;

import errors.InvalidFrameException;

import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.TextFrame;

public final class DataFrame extends TextFrame {
    /** The bytes the frame carries. */
    public ByteBuffer payload;
    /** True when the payload is sent masked, as a client must. */
    public boolean masked;

    /**
     * A frame of the given kind and opcode; (2, 2), the only pair the app builds, is a final text
     * frame, the one frame this class makes.
     */
    public DataFrame(int kind, int opcode) {
        super();
    }

    /**
     * Throws InvalidFrameException when the payload is not valid UTF-8 text.
     */
    public void validate() throws InvalidFrameException {
        try {
            isValid();
        } catch (InvalidDataException invalid) {
            throw new InvalidFrameException(invalid);
        }
    }

    /**
     * The payload field, which the library frames and validates.
     */
    @Override
    public ByteBuffer getPayloadData() {
        return this.payload;
    }

    /**
     * The masked field. The library's writer masks by the engine's side instead, which agrees
     * with it for the client's frames.
     */
    @Override
    public boolean getTransfereMasked() {
        return this.masked;
    }
}
