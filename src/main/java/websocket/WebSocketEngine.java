/*
 * The socket side of a relay connection as RelayClient drives it: whether it is open, which side
 * it is on, sending frames and closing. The work is done by the Java-WebSocket library's
 * WebSocketImpl, the engine of the connection's WebSocketClient.
 */
package websocket;

import java.util.Collection;

import org.java_websocket.WebSocketImpl;

public final class WebSocketEngine {
    /** The side of the connection: 1 for the client, whose frames are masked, 2 for a server. */
    public final int role;
    private final WebSocketImpl socket;

    /**
     * The engine over socket, on the side role gives.
     */
    public WebSocketEngine(WebSocketImpl socket, int role) {
        this.socket = socket;
        this.role = role;
    }

    /**
     * True while the connection is open.
     */
    public boolean isOpen() {
        return this.socket.isOpen();
    }

    /**
     * Sends frames in order.
     */
    public void sendFrames(Collection frames) {
        this.socket.sendFrame(frames);
    }

    /**
     * Closes the connection with code and message; remote tells whether the other side asked
     * for it.
     */
    public void close(int code, String message, boolean remote) {
        this.socket.close(code, message, remote);
    }
}
