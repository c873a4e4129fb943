/*
 * Party share over the relay and the PC link, behind the table load (Tables) with the web and relay
 * stand-ins running. Each program starts as the user starts it: its main screen, the capture button
 * (and the dialog's start), the stats button, and the actions they send handed to a capture service
 * of its own. Two programs fed fights from replay files see each other's players, damage and
 * profiles through the relay; party share off stops the relay client and its heartbeats; segments
 * handed in as PcInjectTask are framed and counted like the tunnel's. Then RelayMessageHandler's
 * routing and drop rules on messages made here.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.binary.Records;
import app.binary.Records.Bytes;
import app.binary.RelayClient;
import app.binary.Tables;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.Replay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.RelayStandIn;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class PartyShareTest {
    private static final long CHANNEL = 0x5E55L;
    private static final String SESSION = "0000000000005E55";
    private static final long MONSTER = 9001L;

    private final List<ServiceController<CaptureService>> services = new ArrayList<>();
    private final List<WebSocketClient> observers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Tables.publish(Tables.table());
        System.setProperty("lli.baseUrl", "http://127.0.0.1:" + WebStandIn.start(0));
        System.setProperty("lli.relayUrl", "ws://127.0.0.1:" + RelayStandIn.start(0));
    }

    @After
    public void tearDown() throws Exception {
        for (WebSocketClient observer : observers) {
            observer.closeBlocking();
        }
        for (ServiceController<CaptureService> service : services) {
            service.destroy();
        }
        RelayStandIn.stop();
        WebStandIn.stop();
        Tables.reset();
        System.clearProperty("lli.replay");
        System.setProperty("lli.relayUrl", "ws://127.0.0.1:9");
        System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
    }

    @Test
    public void twoProgramsSeeEachOthersFightThroughTheRelay() throws Exception {
        MainActivity alphaScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureService alpha = start(alphaScreen, fight(1001L, "Alpha", 500L, 700L));
        await("alpha in the channel", () -> alpha.mapSession != null);
        // The second program's screen would share this run's application with the first, so its
        // actions go to its service directly.
        CaptureService bravo = start(null, fight(2002L, "Bravo", 300L, 400L));
        await("rosters", () -> alpha.relayPlayers.containsKey(2002L) && bravo.relayPlayers.containsKey(1001L));

        // The same character's copy of its own hits comes back from the relay under its own id.
        Observer echo = observe(1001L, "Alpha");
        echo.event(new JSONObject().put("type", "battle_batch").put("events", new JSONArray()
                .put(new JSONObject().put("type", "hit").put("target_id", MONSTER).put("damage", 999L)).put("junk")));

        await("damage both ways", () -> Replay.totalDamage(bravo, 1001L) == 2199L && Replay.totalDamage(alpha, 2002L) == 700L
                && Replay.totalDamage(alpha, 1001L) == 1200L);
        Thread.sleep(300L);
        assertEquals(1200L, Replay.totalDamage(alpha, 1001L));
        assertEquals("Bravo", alpha.resolveDisplayName(2002L));
        assertEquals("Alpha", bravo.resolveDisplayName(1001L));
        assertEquals("Bravo", alpha.sharedProfiles.get(2002L).getJSONObject("snapshot").getString("PlayerName"));
        assertEquals(SESSION, alpha.sharedProfiles.get(2002L).getString("_relay_session"));

        // Bravo stops its capture: it leaves the relay and withdraws its profile.
        bravo.onStartCommand(new Intent("com.m1i.lli.action.STOP"), 0, 3);
        await("bravo gone", () -> !alpha.relayPlayers.containsKey(2002L) && !alpha.sharedProfiles.containsKey(2002L));
        assertTrue(alpha.relayPlayers.isEmpty());
    }

    @Test
    public void partyShareOffStopsTheClientAndItsHeartbeats() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureService service = start(screen, fight(1001L, "Alpha"));
        await("relay client", () -> field(service, "relayClient") != null);
        Observer watcher = observe(3003L, "Charlie");
        await("watcher in the roster", () -> service.relayPlayers.containsKey(3003L));
        RelayClient client = (RelayClient) field(service, "relayClient");
        ScheduledFuture<?> heartbeat = client.heartbeatTask;
        ScheduledFuture<?> reconnect = client.reconnectTask;
        assertFalse(heartbeat.isCancelled());

        screen.findViewById(R.id.buttonPartyShare).performClick();
        Intent off = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertFalse(off.getBooleanExtra("party_share_enabled", true));
        deliver(service);

        assertFalse(client.running.get());
        assertTrue(heartbeat.isCancelled() && reconnect.isCancelled());
        assertTrue(client.executor.isShutdown());
        assertNull(client.connection);
        assertTrue(service.relayPlayers.isEmpty());
        assertEquals("파티 공유 켜기", ((TextView) screen.findViewById(R.id.buttonPartyShare)).getText().toString());
        JSONObject clear = watcher.next("relay_event");
        if ("profile_share".equals(clear.getJSONObject("event").getString("type"))) {
            clear = watcher.next("relay_event");
        }
        assertEquals("profile_share_clear", clear.getJSONObject("event").getString("type"));
        JSONObject left = watcher.next("presence_update");
        assertFalse(left.getBoolean("online"));
        assertEquals(1001L, left.getJSONObject("player").getLong("player_id"));

        // The same action delivered again finds no client and starts none.
        service.onStartCommand(off, 0, 2);
        assertNull(field(service, "relayClient"));
    }

    @Test
    public void pcLinkSegmentsAreCountedLikeTunnelPacketsAndStaleOnesDropped() throws Exception {
        CaptureService service = start(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
        // Two stray bytes before the first frame are skipped by the framing.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[] {7, 7});
        stream.write(damageFrame(1001L, 400L));
        stream.write(damageFrame(1001L, 600L));
        byte[] bytes = stream.toByteArray();
        // The code has no receiving side for the PC peer: the segments go as PcInjectTask to the
        // parser thread that runs the tunnel's chunks. The first starts the stream, the third comes
        // before the second, and one of an earlier capture's generation lies between them.
        long generation = service.sessionGeneration.get();
        ExecutorService parser = (ExecutorService) field(service, "parserExecutor");
        parser.execute(pc(service, generation, 1000L, bytes, 0, 10));
        parser.execute(pc(service, generation - 1L, 1000L + bytes.length, damageFrame(1001L, 5000L), 0, -1));
        parser.execute(pc(service, generation, 1000L, bytes, 40, bytes.length));
        parser.submit(pc(service, generation, 1000L, bytes, 10, 40)).get(5L, TimeUnit.SECONDS);

        assertEquals(1000L, Replay.totalDamage(service, 1001L));
    }

    @Test
    public void handlerRoutesPresenceProfilesAndHits() throws Exception {
        CaptureService service = handlerService();
        RelayMessageHandler handler = new RelayMessageHandler(service);

        handler.handleRelayJson(new JSONObject().put("type", "presence_snapshot").put("players", new JSONArray()
                .put(player(1001L)).put(player(2002L).put("server_name", "S1")).put(new JSONObject().put("self_code", 3003L)))
                .toString());
        handler.handleRelayJson(new JSONObject().put("type", "presence_update").put("online", false)
                .put("player", new JSONObject().put("self_code", 3003L)).toString());
        assertEquals(Collections.singleton(2002L), service.relayPlayers.keySet());
        assertEquals("Bravo", service.characterNames.get(2002L));
        assertEquals("S1", service.serverNames.get(2002L));

        handler.handleRelayJson(relayEvent(" ab1 ", 2002L, new JSONObject().put("type", "profile_share")
                .put("snapshot", new JSONObject().put("Level", 9))).put("type", " Relay_Event ").toString());
        JSONObject shared = service.sharedProfiles.get(2002L);
        assertEquals(2002L, shared.getJSONObject("snapshot").getLong("PlayerId"));
        assertEquals("AB1", shared.getString("_relay_session"));

        handler.handleRelayJson(relayEvent("AB1", 2002L, new JSONObject().put("type", "battle_batch").put("events",
                new JSONArray().put(hit(300L)).put(7).put(hit(400L)))).toString());
        handler.handleRelayJson(relayEvent("", 2002L, hit(50L)).toString());
        await("hits", () -> Replay.totalDamage(service, 2002L) == 750L);

        handler.handleRelayJson(relayEvent("AB1", 2002L, new JSONObject().put("type", "profile_share_clear")).toString());
        assertNull(service.sharedProfiles.get(2002L));
    }

    @Test
    public void handlerDropsOtherSessionsOwnEchoesAndForeignDirectShares() throws Exception {
        CaptureService service = handlerService();
        RelayMessageHandler handler = new RelayMessageHandler(service);

        handler.handleRelayJson(relayEvent("XY9", 2002L, hit(1L)).toString());
        handler.handleRelayJson(relayEvent("AB1", 1001L, hit(2L)).toString());
        handler.handleRelayJson(relayEvent("AB1", 0L, hit(4L)).toString());
        handler.handleRelayJson(relayEvent("AB1", 2002L, new JSONObject().put("type", "profile_share")
                .put("visibility", "direct").put("target_player_id", 5005L).put("snapshot", new JSONObject())).toString());
        handler.handleRelayJson("{not json");
        handler.handleRelayJson(new JSONObject().put("type", "chat").toString());
        assertTrue(service.sharedProfiles.isEmpty());

        handler.handleRelayJson(relayEvent("AB1", 2002L, new JSONObject().put("type", "profile_share")
                .put("visibility", "direct").put("target_player_id", 1001L).put("snapshot", new JSONObject())).toString());
        assertNotNull(service.sharedProfiles.get(2002L));
        // The hits above run on the parser thread before this one.
        handler.handleRelayJson(relayEvent("AB1", 2002L, hit(8L)).toString());
        await("accepted hit", () -> Replay.totalDamage(service, 2002L) > 0L);
        assertEquals(8L, Replay.totalDamage(service, 2002L));
        assertEquals(0L, Replay.totalDamage(service, 1001L));
    }

    // ---- Programs and their inputs ----

    // Starts one program: its capture button, the dialog's start button, the VPN consent and its
    // stats button, with the actions they send handed to a capture service of its own reading the
    // replay file; without a screen, the same actions straight to the service.
    private CaptureService start(MainActivity screen, File replay) {
        if (replay == null) {
            System.clearProperty("lli.replay");
        } else {
            System.setProperty("lli.replay", replay.getPath());
        }
        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class).create();
        services.add(controller);
        if (screen == null) {
            controller.get().onStartCommand(new Intent(CaptureService.ACTION_START), 0, 1);
            controller.get().onStartCommand(new Intent("com.m1i.lli.action.STATS_START"), 0, 2);
            return controller.get();
        }
        screen.findViewById(R.id.buttonCapture).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        screen.findViewById(R.id.buttonStats).performClick();
        deliver(controller.get());
        return controller.get();
    }

    private static void deliver(CaptureService service) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(next, 0, 1);
        }
    }

    // A service whose relay session is AB1 and own character 1001, with the measurement running.
    private CaptureService handlerService() {
        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class).create();
        services.add(controller);
        CaptureService service = controller.get();
        service.mapSession = "AB1";
        service.activeCharacterKey.set(1001L);
        service.startCapture(false);
        return service;
    }

    private static JSONObject player(long id) throws JSONException {
        return new JSONObject().put("player_id", id).put("player_name", id == 1001L ? "Alpha" : "Bravo");
    }

    private static JSONObject hit(long damage) throws JSONException {
        return new JSONObject().put("type", "hit").put("target_id", MONSTER).put("damage", damage);
    }

    private static JSONObject relayEvent(String session, long sender, JSONObject event) throws JSONException {
        return new JSONObject().put("type", "relay_event").put("session", session)
                .put("from", sender > 0L ? player(sender) : new JSONObject().put("player_name", "Nobody")).put("event", event);
    }

    private static PcInjectTask pc(CaptureService service, long generation, long seq, byte[] bytes, int from, int to) {
        byte[] payload = to < 0 ? bytes : Arrays.copyOfRange(bytes, from, to);
        return new PcInjectTask(service, generation, 1, 16000, false, seq + from, payload);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100L);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, done.getAsBoolean());
    }

    // A private field of the service, read as its own code reads it.
    private static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    // Another relay client in the channel's session, as a second device of a player would be.
    private Observer observe(long playerId, String name) throws Exception {
        Observer observer = new Observer(new URI(System.getProperty("lli.relayUrl")));
        observers.add(observer);
        assertTrue(observer.connectBlocking(5L, TimeUnit.SECONDS));
        observer.send(new JSONObject().put("type", "identify").put("session", SESSION).put("share_enabled", true)
                .put("player_id", playerId).put("player_name", name).put("client_kind", "pc").toString());
        return observer;
    }

    private static final class Observer extends WebSocketClient {
        final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Observer(URI uri) {
            super(uri);
        }

        void event(JSONObject event) throws JSONException {
            send(new JSONObject().put("type", "relay_event").put("session", SESSION).put("event", event).toString());
        }

        // The next message of the type, skipping others; fails after 5 seconds.
        JSONObject next(String type) throws InterruptedException {
            for (JSONObject message; (message = received.poll(5L, TimeUnit.SECONDS)) != null; ) {
                if (type.equals(message.optString("type"))) {
                    return message;
                }
            }
            throw new AssertionError("no " + type);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception error) {
        }
    }

    private static byte[] damageFrame(long attacker, long damage) {
        return Replay.damage(attacker, MONSTER, damage, 0);
    }

    // The replay file of one program's fight: from the game server, the personal data packet of its
    // character and the channel entry, then three seconds later the character's hits of the damages.
    private static File fight(long id, String name, long... damages) throws IOException {
        Replay replay = new Replay(0xCB007105, 16000, 40000, false)
                .received(0, Records.personalData(id, 0x1234, new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 1}, name))
                .received(0, Tables.ENTERING_CHANNEL, new Bytes().i64(CHANNEL).str("MAP1").bytes());
        for (int i = 0; i < damages.length; i++) {
            replay.received(i == 0 ? 3000 : 0, damageFrame(id, damages[i]));
        }
        return replay.file();
    }
}
