/*
 * The capture service as the main screen starts it: the packet table is published the way
 * MainActivityTask mode 1 does (Tables), the capture button leads through the precondition dialog
 * and the VPN consent to START, the intents the screen starts are handed to the service as the
 * system would, and the service's DPS broadcasts reach the screen's receiver. The tunnel is the
 * replay file the service reads off a device, built with Replay from IPv4 and TCP headers around
 * framed packets with the body layouts dispatchPacket's comment gives. CaptureService's clock is
 * Robolectric's, so the measured time is set here. Then the rules those jobs rest on: stream
 * reassembly, framing and the hit counting of the DPS broadcast.
 */
package com.m1i.lli.capture;

import static com.m1i.lli.capture.Replay.character;
import static com.m1i.lli.capture.Replay.concat;
import static com.m1i.lli.capture.Replay.damage;
import static com.m1i.lli.capture.Replay.frame;
import static com.m1i.lli.capture.Replay.skill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.binary.GameDataLoader;
import app.binary.Records.Bytes;
import app.binary.Tables;
import app.binary.UiStrings;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
// CaptureService reads Robolectric's clock, which stands still until the test moves it.
@Config(instrumentedPackages = "com.m1i.lli.capture.CaptureService")
public class CaptureServiceTest {
    private static final int SERVER_A = 0xCB00710A;
    private static final int SERVER_B = 0xCB00710B;
    private static final int CRIT = 1;
    private static final int ADD = 2;
    private static final int POWER = 4;
    private static final int FAST = 8;
    private static final int DOT = 16;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CaptureService> controller;
    private CaptureService service;
    private ActivityController<MainActivity> screen;
    private File replay;

    @Before
    public void setUp() throws JSONException, IOException {
        Tables.publish(Tables.table());
        controller = Robolectric.buildService(CaptureService.class).create();
        service = controller.get();
        replay = File.createTempFile("replay", ".bin");
        System.setProperty("lli.replay", replay.getPath());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        controller.destroy();
        System.clearProperty("lli.replay");
        replay.delete();
        Tables.reset();
        UiStrings.resources = null;
    }

    // Hands the intents the app started to the service, as the system does.
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            deliver();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(View view) {
        view.performClick();
        deliver();
        ShadowLooper.idleMainLooper();
    }

    private MainActivity openScreen() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The live panel's total, elapsed time and DPS.
    private static void assertPanel(Activity activity, String total, String elapsed, String dps) {
        assertEquals(total, text(activity, R.id.textTotalExact));
        assertEquals(elapsed, text(activity, R.id.textElapsed));
        assertEquals(dps, text(activity, R.id.textDpsExact));
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    // The skill table's rows, each as its cells joined by spaces, sorted.
    private static List<String> skillRows(Activity activity) {
        ViewGroup table = activity.findViewById(R.id.skillTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(cells(table.getChildAt(i)));
        }
        rows.sort(null);
        return rows;
    }

    private static String cells(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            line.append(i > 0 ? " " : "").append(cells(((ViewGroup) view).getChildAt(i)));
        }
        return line.toString();
    }

    // The capture button, the precondition dialog's start button and the VPN consent.
    private void startCaptureFromScreen(MainActivity activity) {
        activity.findViewById(R.id.buttonCapture).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        deliver();
    }

    @Test
    public void captureShowsEachUsersDamageOnTheScreen() throws Exception {
        long alpha = 1001L;
        long beta = 1002L;
        // Alpha: skill 11 hits target 5001 twice, skill 12 hits 5002 twice. Beta: skill 13 hits
        // 5001 once and 5002 twice, one of them damage over time. Connection A splits a packet
        // across two segments; connection B's segments come out of order, and its first one
        // ends in a packet whose end marker is wrong.
        byte[] split = damage(alpha, 5001L, 2000L, CRIT | ADD | POWER);
        byte[] a1 = concat(character(alpha, "Alpha"), character(beta, "Beta"));
        byte[] a2 = concat(skill(alpha, 11), damage(alpha, 5001L, 1000L, CRIT | ADD | POWER | FAST),
                Arrays.copyOf(split, 20));
        byte[] a3 = concat(Arrays.copyOfRange(split, 20, split.length), skill(alpha, 12),
                damage(alpha, 5002L, 3000L, CRIT | ADD), damage(alpha, 5002L, 4000L, CRIT));
        byte[] b1 = concat(frame(Tables.HIT_PRESENTATION, new Bytes().i64(beta).i64(5001L).i32(13).bytes()),
                damage(beta, 5001L, 500L, CRIT | FAST),
                frame(GameDataLoader.frameStart, Tables.DAMAGE_FLOATER, new Bytes().i64(beta).i64(5001L).i64(99999L).i32(CRIT).bytes(),
                        new byte[] {0x5C, 0x4F, 0, 0, 0, 0, 0, 0, 1}));
        byte[] b2 = concat(damage(beta, 5002L, 700L, DOT | CRIT), damage(beta, 5002L, 800L, POWER));
        new Replay(SERVER_A, 7001, 40000, true).tcp(0, SERVER_A, 7001, 1000L, 0x12, new byte[0]).tcp(0, SERVER_B, 7002, 5000L, 0x12, new byte[0])
                .tcp(0, SERVER_A, 7001, 1001L, 0x18, a1)
                // Time for the stats button before the fight.
                .tcp(2000, SERVER_A, 7001, 1001L + a1.length, 0x18, a2)
                .tcp(0, SERVER_B, 7002, 5001L + b1.length, 0x18, b2)
                .tcp(0, SERVER_A, 7001, 1001L + a1.length + a2.length, 0x18, a3)
                .tcp(0, SERVER_B, 7002, 5001L, 0x18, b1).write(replay);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        MainActivity activity = openScreen();

        startCaptureFromScreen(activity);
        assertTrue(service.running.get());
        click(activity.findViewById(R.id.buttonStats));
        Spinner users = activity.findViewById(R.id.spinnerUserTarget);
        await(() -> items(users).size() == 2 && items(users).get(1).endsWith("TOTAL:2000"));
        // Four seconds of measured time after the hits.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        await(() -> "00:04".equals(text(activity, R.id.textElapsed)));

        assertEquals(Arrays.asList("Alpha (1001) / DPS:2500 / TOTAL:10000", "Beta (1002) / DPS:500 / TOTAL:2000"), items(users));
        assertEquals(Arrays.asList("ID:5002 (5002) / DPS:2125 / TOTAL:8500", "ID:5001 (5001) / DPS:875 / TOTAL:3500"),
                items(activity.findViewById(R.id.spinnerMonsterTarget)));
        // The first user is chosen and the panel shows Alpha's figures.
        assertEquals("2500", text(activity, R.id.textDpsExact));
        assertEquals("10000", text(activity, R.id.textTotalExact));
        assertEquals("100.0%", text(activity, R.id.textCritRate));
        assertEquals("75.0%", text(activity, R.id.textAddRate));
        assertEquals("50.0%", text(activity, R.id.textPowerRate));
        assertEquals("25.0%", text(activity, R.id.textFastRate));
        assertEquals(Arrays.asList("11 30.0% 100.0% 100.0% 100.0% 50.0%", "12 70.0% 100.0% 50.0% 0.0% 0.0%"),
                skillRows(activity));

        users.setSelection(1);
        await(() -> "2000".equals(text(activity, R.id.textTotalExact)));
        assertEquals("500", text(activity, R.id.textDpsExact));
        assertEquals("50.0%", text(activity, R.id.textCritRate));
        assertEquals("0.0%", text(activity, R.id.textAddRate));
        assertEquals("50.0%", text(activity, R.id.textPowerRate));
        assertEquals("50.0%", text(activity, R.id.textFastRate));
        assertEquals(Arrays.asList(UiStrings.format("{0} (도트)", "13") + " 35.0% - - - -",
                "13 65.0% 50.0% 0.0% 50.0% 50.0%"), skillRows(activity));

        // The capture button again stops the capture and the service.
        click(activity.findViewById(R.id.buttonCapture));
        assertFalse(service.running.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(UiStrings.lookup("캡처 대기중"), text(activity, R.id.textCaptureState));
    }

    @Test
    public void statsButtonsActOnWhatIsCounted() throws Exception {
        // A hit of 1001 every two seconds, each followed by a character packet of a marker id
        // 9001.. that shows the test the hit has been read; the test acts in between.
        Replay file = new Replay(SERVER_A, 7001, 40000, true).tcp(0, SERVER_A, 7001, 1000L, 0x12, new byte[0]);
        long seq = 1001L;
        long[] hits = {100L, 200L, 400L, 800L, 1600L};
        for (int i = 0; i < hits.length; i++) {
            byte[] segment = concat(damage(1001L, 5001L, hits[i], CRIT), character(9001L + i, "M" + i));
            file.tcp(i == 0 ? 0 : 2000, SERVER_A, 7001, seq, 0x18, segment);
            seq += segment.length;
        }
        file.write(replay);
        MainActivity activity = openScreen();
        startCaptureFromScreen(activity);
        View stats = activity.findViewById(R.id.buttonStats);

        await(() -> service.characterNames.containsKey(9001L));
        click(stats);
        await(() -> service.characterNames.containsKey(9002L));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        click(stats);
        // The hit before the start is not counted; time runs from the first hit to the stop.
        assertPanel(activity, "200", "00:10", "20");
        await(() -> service.characterNames.containsKey(9003L));
        click(stats);
        await(() -> service.characterNames.containsKey(9004L));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        click(stats);
        // The hit while stopped is not counted; a new start goes on from the figures kept.
        assertPanel(activity, "1000", "00:15", "67");
        click(activity.findViewById(R.id.buttonTimer2m));
        assertPanel(activity, "0", "00:00", "0");
        await(() -> service.characterNames.containsKey(9005L));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(130));
        // The timed run stops by itself after two minutes of measured time.
        await(() -> "02:00".equals(text(activity, R.id.textElapsed)));
        assertPanel(activity, "1600", "02:00", "13");
        assertEquals(UiStrings.lookup("통계 시작"), text(activity, R.id.buttonStats));
        click(activity.findViewById(R.id.buttonStatsReset));
        assertPanel(activity, "0", "00:00", "0");
    }

    @Test
    public void fileWithoutGamePacketsLeavesThePanelAtZero() throws Exception {
        byte[] http = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] udp = ByteBuffer.allocate(36).put((byte) 0x45).put((byte) 0).putShort((short) 36).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0).putInt(SERVER_A).putInt((10 << 24) | 2)
                .putShort((short) 53).putShort((short) 40000).putShort((short) 16).putShort((short) 0).array();
        new Replay(SERVER_A, 443, 40000, true).tcp(0, SERVER_A, 443, 1000L, 0x12, new byte[0]).tcp(0, SERVER_A, 443, 1001L, 0x18, http)
                .packet(0, udp).tcp(0, SERVER_A, 443, 1001L + http.length, 0x11, new byte[0]).write(replay);
        MainActivity activity = openScreen();
        // VpnService.prepare gives null here, so the start goes straight to the service.
        startCaptureFromScreen(activity);
        assertTrue(service.running.get());
        click(activity.findViewById(R.id.buttonStats));
        await(() -> ShadowLog.getLogsForTag("MobilayMini").stream().anyMatch(log -> log.msg.startsWith("replay finished")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        click(activity.findViewById(R.id.buttonStats));

        assertPanel(activity, "0", "00:00", "0");
        assertEquals("0.0%", text(activity, R.id.textCritRate));
        assertEquals(Arrays.asList("-"), items(activity.findViewById(R.id.spinnerUserTarget)));
        assertEquals(Arrays.asList("-"), skillRows(activity));
        // No packet, segment or reader failure was logged.
        assertTrue(ShadowLog.getLogsForTag("MobilayMini").stream().noneMatch(log -> log.msg.startsWith("packet ")
                || log.msg.contains(" conn=") || log.msg.startsWith("capture reader stopped")));

        // The foreground notification's stop action ends the capture.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification.actions[0].actionIntent).isServiceIntent());
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(service.running.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(UiStrings.lookup("캡처 대기중"), text(activity, R.id.textCaptureState));
    }

    private static byte[] hit(long amount) {
        return damage(1001L, 5001L, amount, 0);
    }

    // Hands frames to the service as one TCP segment of a stream (odd keys are client to server).
    private void feed(long stream, long seq, byte[]... frames) {
        service.appendStreamData(1, stream, false, seq & 0xFFFFFFFFL, concat(frames));
    }

    // The DPS broadcast the service sends on UI_SYNC.
    private Intent dpsBroadcast() {
        service.onStartCommand(new Intent("com.m1i.lli.action.UI_SYNC"), 0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.m1i.lli.action.DPS".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no DPS broadcast");
    }

    private long total() {
        return dpsBroadcast().getLongExtra("dps_total_damage", -1L);
    }

    @Test
    public void reassemblyTakesEachByteOnceAcrossWrapRetransmitsAndGaps() {
        service.onStartCommand(new Intent("com.m1i.lli.action.STATS_START"), 0, 1);
        int n = hit(1L).length;
        // The sequence numbers of this stream wrap at 32 bits after its first segment.
        long s0 = 0xFFFFFFF0L;
        feed(2L, s0, hit(1L));
        feed(2L, s0 + 2 * n, hit(4L));
        feed(2L, s0 + n, hit(2L));
        // A retransmission brings nothing new; an overlapping one only its new bytes.
        feed(2L, s0, hit(1L), hit(2L));
        feed(2L, s0 + 2 * n, hit(4L), hit(8L));
        assertEquals(15L, total());
        // A gap that does not fill: past 64 held segments the stream goes on after it.
        feed(4L, 100L, hit(16L));
        for (int i = 0; i < 64; i++) {
            feed(4L, 100L + n + 1000 + i * n, hit(100L));
        }
        assertEquals(31L, total());
        feed(4L, 100L + n + 1000 + 64 * n, hit(100L));
        assertEquals(31L + 6500L, total());
    }

    @Test
    public void framingSkipsNoiseBadMarkersAndLengthsAndTheClientDirection() {
        service.onStartCommand(new Intent("com.m1i.lli.action.STATS_START"), 0, 1);
        byte[] wrongStart = GameDataLoader.frameStart.clone();
        wrongStart[8] = 7;
        byte[] tooLong = new Bytes().raw(GameDataLoader.frameStart).i32((int) Tables.DAMAGE_FLOATER).i32(1 << 24).bytes();
        feed(6L, 1L, "noise".getBytes(StandardCharsets.US_ASCII), hit(1L),
                frame(wrongStart, Tables.DAMAGE_FLOATER, new Bytes().i64(1001L).i64(5001L).i64(2L).i32(0).bytes(), GameDataLoader.frameEnd),
                tooLong, hit(4L));
        feed(7L, 1L, hit(8L));
        assertEquals(5L, total());
    }

    @Test
    public void hitsCountByTheStatsRules() throws JSONException {
        service.onStartCommand(new Intent("com.m1i.lli.action.STATS_START"), 0, 1);
        feed(8L, 1L, frame(Tables.APPEARING_AUTOMATON, new Bytes().i64(7001L).i64(1001L).bytes()), skill(1001L, 11),
                damage(1001L, 5001L, 100L, CRIT | ADD | POWER | FAST), damage(7001L, 5001L, 50L, CRIT),
                damage(1001L, 5001L, 30L, DOT | CRIT | ADD | POWER | FAST));
        Intent dps = dpsBroadcast();

        // Damage over time adds to the total but is no hit and its flags count nowhere; an
        // automaton's damage is its owner's, under the owner's skill.
        assertEquals(180L, dps.getLongExtra("dps_total_damage", 0L));
        long[] counts = {dps.getLongExtra("dps_hit_count", 0L), dps.getLongExtra("dps_crit_count", 0L),
                dps.getLongExtra("dps_add_count", 0L), dps.getLongExtra("dps_power_count", 0L),
                dps.getLongExtra("dps_fast_count", 0L)};
        assertEquals("[2, 2, 1, 1, 1]", Arrays.toString(counts));
        JSONArray users = new JSONArray(dps.getStringExtra("user_targets_json"));
        assertEquals(1, users.length());
        assertEquals(1001L, users.getJSONObject(0).getLong("targetId"));
        JSONArray skills = new JSONArray(dps.getStringExtra("skill_stats_json"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < skills.length(); i++) {
            JSONObject row = skills.getJSONObject(i);
            StringBuilder line = new StringBuilder();
            for (String key : new String[] {"skillId", "isDot", "totalDamage", "hitCount", "critCount", "addCount",
                    "powerCount", "fastCount", "minDamage", "maxDamage"}) {
                line.append(line.length() > 0 ? " " : "").append(row.get(key));
            }
            rows.add(line.toString());
        }
        assertEquals(Arrays.asList("11 0 150 2 2 1 1 1 50 100", "11 1 30 1 0 0 0 0 30 30"), rows);
    }
}
