/*
 * Stand-in for the party-share relay server, for runs on this machine: a Java-WebSocket server on
 * 127.0.0.1 that passes relay traffic between the clients of one session, in the shapes
 * RelayClient sends and RelayMessageHandler reads. The system property lli.relayUrl, set to
 * ws://127.0.0.1:<the port start returns>, points RelayClient at it.
 *
 * From a client:
 *   identify     {type, session, share_enabled, client_kind, client_app, self_code?, player_id?,
 *                player_name?, server_name?, map_name?} joins (or rejoins) the session: the client
 *                gets a presence_snapshot, the session's other clients a presence_update.
 *   heartbeat    {type, session, client_kind, client_app, ts} needs no answer.
 *   relay_event  {type, event{type, ...}} goes to the session's other clients as
 *                {type:"relay_event", session, from:<sender's player>, event}, if the sender has
 *                identified with share_enabled true.
 * To a client:
 *   presence_snapshot  {type, session, players:[player, ...]}, the client itself included.
 *   presence_update    {type, session, online, player}; online is false when a client leaves.
 * A player holds the identify fields the client sent, without type and session. Sessions are
 * compared as the handler compares them, trimmed and upper-cased.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayStandIn {
    private static final String[] PLAYER_KEYS = {"player_id", "self_code", "player_name",
            "server_name", "map_name", "share_enabled", "client_kind", "client_app"};

    private static Relay relay;

    private RelayStandIn() {
    }

    /**
     * Starts the relay on port of 127.0.0.1 (0 takes a free port) and returns the port it is bound
     * to.
     */
    public static synchronized int start(int port) throws Exception {
        Relay started = new Relay(port);
        started.setDaemon(true);
        started.setReuseAddr(true);
        started.start();
        started.bound.await();
        if (started.startError != null) {
            throw started.startError;
        }
        relay = started;
        return started.getPort();
    }

    /**
     * Stops the relay, closing its connections.
     */
    public static synchronized void stop() throws InterruptedException {
        if (relay != null) {
            relay.stop(1000);
            relay = null;
        }
    }

    /** One identified client: its session key, whether it shares, and its player entry. */
    private static final class Member {
        final String session;
        final boolean share;
        final JSONObject player;

        Member(String session, boolean share, JSONObject player) {
            this.session = session;
            this.share = share;
            this.player = player;
        }
    }

    private static final class Relay extends WebSocketServer {
        final CountDownLatch bound = new CountDownLatch(1);
        volatile Exception startError;

        Relay(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void onStart() {
            bound.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public synchronized void onMessage(WebSocket conn, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type", "").trim().toLowerCase(Locale.US);
                if ("identify".equals(type)) {
                    identify(conn, message);
                } else if ("relay_event".equals(type)) {
                    Member member = conn.getAttachment();
                    JSONObject event = message.optJSONObject("event");
                    if (member != null && member.share && event != null) {
                        sendToOthers(conn, member.session, new JSONObject()
                                .put("type", "relay_event")
                                .put("session", member.session)
                                .put("from", member.player)
                                .put("event", event));
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Member member = conn.getAttachment();
            if (member != null) {
                try {
                    sendToOthers(conn, member.session, presenceUpdate(member, false));
                } catch (JSONException ignored) {
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception error) {
            // Without a connection the server itself failed, which before onStart means the bind.
            if (conn == null && bound.getCount() > 0) {
                startError = error;
                bound.countDown();
            }
        }

        private void identify(WebSocket conn, JSONObject message) throws JSONException {
            JSONObject player = new JSONObject();
            for (String key : PLAYER_KEYS) {
                if (message.has(key)) {
                    player.put(key, message.get(key));
                }
            }
            String session = message.optString("session", "").trim().toUpperCase(Locale.US);
            Member member = new Member(session, message.optBoolean("share_enabled", true), player);
            Member previous = conn.getAttachment();
            if (previous != null && !previous.session.equals(session)) {
                sendToOthers(conn, previous.session, presenceUpdate(previous, false));
            }
            conn.setAttachment(member);
            JSONArray players = new JSONArray();
            for (WebSocket other : getConnections()) {
                Member entry = other.getAttachment();
                if (entry != null && entry.session.equals(session)) {
                    players.put(entry.player);
                }
            }
            conn.send(new JSONObject()
                    .put("type", "presence_snapshot")
                    .put("session", session)
                    .put("players", players)
                    .toString());
            sendToOthers(conn, session, presenceUpdate(member, true));
        }

        private static JSONObject presenceUpdate(Member member, boolean online) throws JSONException {
            return new JSONObject()
                    .put("type", "presence_update")
                    .put("session", member.session)
                    .put("online", online)
                    .put("player", member.player);
        }

        private void sendToOthers(WebSocket sender, String session, JSONObject message) {
            String text = message.toString();
            for (WebSocket other : getConnections()) {
                Member entry = other.getAttachment();
                if (other != sender && other.isOpen() && entry != null && entry.session.equals(session)) {
                    other.send(text);
                }
            }
        }
    }
}
