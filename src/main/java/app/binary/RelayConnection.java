/*
 * One WebSocket connection from a RelayClient to the relay. The Java-WebSocket library's client
 * does the socket work; this class gives RelayClient the library's engine and write-thread state
 * under the names it reads, sends the identify message once the socket opens and hands each text
 * frame to the owner's listener. A close is only logged: HeartbeatTask's connect job opens the
 * next connection while the owner is running.
 */
package app.binary;

import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

public final class RelayConnection extends WebSocketClient {
    public final RelayClient owner;
    /**
     * The library's engine of this connection, on the client side.
     */
    public final WebSocketImpl engine;
    /**
     * Null until the socket has connected and sent the opening handshake, the point where the
     * library starts its write thread; from then on the thread that runs the socket. Before that
     * there is nothing to close.
     */
    public volatile Thread writeThread;

    public RelayConnection(RelayClient owner, URI uri) {
        super(uri);
        this.owner = owner;
        this.engine = (WebSocketImpl) getConnection();
    }

    /**
     * Marks the socket as connected, with the handshake on its way.
     */
    @Override
    public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) {
        writeThread = Thread.currentThread();
    }

    /**
     * Identifies the client to the relay.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
        owner.sendIdentify();
    }

    /**
     * Hands the text frame to the owner's listener.
     */
    @Override
    public void onMessage(String message) {
        owner.listener.handleRelayJson(message);
    }

    /**
     * Logs the close code; a failed connect ends here too, with code -1.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        owner.logStatus("[RELAY] closed " + code);
    }

    /**
     * Nothing to do: the library closes the connection after an error, and onClose logs it.
     */
    @Override
    public void onError(Exception error) {
    }
}
