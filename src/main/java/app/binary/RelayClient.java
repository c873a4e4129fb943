/*
 * Keeps one WebSocket connection to a relay server and sends JSON text frames over it. The running
 * flag gates the work: connect and sendIdentify do nothing while it is false, and stop clears it,
 * cancels the scheduled tasks and closes the socket. The identity fields are volatile and are read
 * when sendIdentify builds the "identify" message, so values set before that call are what the
 * server receives. Status lines go to captureHolder's service log.
 */
package app.binary;

import app.overlay.RelayMessageHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.enums.Role;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.NotSendableException;
import org.java_websocket.framing.TextFrame;
import org.json.JSONObject;

public final class RelayClient {

    public final RelayMessageHandler captureHolder;
    public final RelayMessageHandler listener;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts false; stop uses getAndSet, so teardown runs only once per running period.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public volatile URI serverUri;
    public volatile String session = "";
    public volatile String playerName = "";
    public volatile String serverName = "";
    public volatile String mapName = "";
    public volatile Long selfCode;
    public volatile Long playerId;
    public volatile boolean shareEnabled = true;
    public volatile String clientKind = "mobile";
    public volatile String clientApp = "laymini";

    /**
     * Replaced on each connect and set to null on stop. Readers copy it to a local first because
     * another thread may change it.
     */
    public volatile RelayConnection connection;
    public volatile ScheduledFuture<?> reconnectTask;
    public volatile ScheduledFuture<?> heartbeatTask;
    /**
     * Last time a connect failure was logged, used to limit those log lines to one per 5 seconds.
     */
    public volatile long lastErrorLogTime = 0L;

    public RelayClient(RelayMessageHandler captureHolder, RelayMessageHandler listener) {
        this.captureHolder = captureHolder;
        this.listener = listener;
    }

    public static URI toUri(String serverUrl) throws URISyntaxException {
        String raw = System.getProperty("lli.relayUrl", serverUrl).trim();
        if (raw.regionMatches(true, 0, "ws://", 0, 5)
                || raw.regionMatches(true, 0, "wss://", 0, 6)) {
            return new URI(raw);
        }
        // A port already given is kept; otherwise 443 goes after the host, before any path.
        URI uri = new URI("wss://" + raw);
        return uri.getPort() != -1 ? uri : new URI("wss", uri.getUserInfo(), uri.getHost(), 443, uri.getPath(), uri.getQuery(), uri.getFragment());
    }

    /**
     * Returns early when not running or already open. Otherwise it drops the old connection,
     * closing it with code 1000 only if its write thread exists, then opens a new one. Failures
     * are caught and logged at most once per 5 seconds, leaving the unopened connection in place.
     */
    public void connect() {
        if (!running.get()) {
            return;
        }
        if (isConnected()) {
            return;
        }
        RelayConnection old = connection;
        // Cleared before closing, so isConnected and sendMessage stop using the old socket right
        // away.
        connection = null;
        if (old != null) {
            try {
                if (old.writeThread != null) {
                    old.engine.close(1000, "", false);
                }
            } catch (Throwable ignored) {
            }
        }
        // Read once into a local. When it is null, no target is set and connection stays null.
        URI uri = serverUri;
        if (uri == null) {
            return;
        }
        connection = new RelayConnection(this, uri);
        try {
            connection.connect();
        } catch (Throwable error) {
            long now = System.currentTimeMillis();
            if (now - lastErrorLogTime >= 5_000L) {
                lastErrorLogTime = now;
                logStatus("[RELAY] connect failed " + error.getClass().getSimpleName());
            }
        }
    }

    public boolean isConnected() {
        RelayConnection conn = connection;
        return conn != null && conn.engine.isOpen();
    }

    /**
     * Without a holder, or for an empty message, nothing is logged.
     */
    public void logStatus(String message) {
        RelayMessageHandler holder = captureHolder;
        if (holder == null || message.isEmpty()) {
            return;
        }
        holder.service.appendLog(message);
    }

    /**
     * Optional fields are added only when set, so the server gets missing keys instead of nulls or
     * empty strings. Any failure is swallowed.
     */
    public void sendIdentify() {
        try {
            if (!running.get() || !isConnected()) {
                return;
            }
            JSONObject msg = new JSONObject();
            msg.put("type", "identify");
            msg.put("session", session);
            msg.put("share_enabled", shareEnabled);
            msg.put("client_kind", clientKind);
            msg.put("client_app", clientApp);
            if (selfCode != null) msg.put("self_code", selfCode);
            if (playerId != null) msg.put("player_id", playerId);
            if (!playerName.isEmpty()) msg.put("player_name", playerName);
            if (!serverName.isEmpty()) msg.put("server_name", serverName);
            if (!mapName.isEmpty()) msg.put("map_name", mapName);
            sendMessage(msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends only on an open connection; otherwise the message is silently dropped.
     */
    public void sendMessage(JSONObject message) {
        RelayConnection conn = connection;
        if (conn != null && conn.engine.isOpen()) {
            String text = message.toString();
            WebSocketImpl engine = conn.engine;
            if (text != null) {
                // Wrap the text in a single frame and queue it on the socket
                boolean masked = engine.getDraft().getRole() == Role.CLIENT;
                TextFrame frame = new TextFrame();
                frame.setPayload(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
                frame.setTransferemasked(masked);
                try {
                    // A validation failure is rethrown wrapped in an unchecked exception, so it
                    // reaches the caller and the frame is not sent.
                    frame.isValid();
                } catch (InvalidDataException invalid) {
                    throw new NotSendableException(invalid);
                }
                engine.sendFrame(Collections.singletonList(frame));
                return;
            }
            Intrinsics.throwIllegalArgument("Cannot send 'null' data to a WebSocketImpl.");
        }
    }

    /**
     * Task fields are cleared before cancel(true) so that no later reader sees a cancelled future.
     * The connection is detached before closing, as in connect.
     */
    public void stop() {
        if (!running.getAndSet(false)) {
            return;
        }
        ScheduledFuture<?> rt = reconnectTask;
        ScheduledFuture<?> ht = heartbeatTask;
        reconnectTask = null;
        heartbeatTask = null;
        if (rt != null) rt.cancel(true);
        if (ht != null) ht.cancel(true);
        RelayConnection conn = connection;
        connection = null;
        if (conn != null) {
            try {
                if (conn.writeThread != null) {
                    conn.engine.close(1000, "", false);
                }
            } catch (Throwable ignored) {
            }
        }
        logStatus("[RELAY] stop");
    }
}
