/*
 * The capture's side jobs as the program joins them, behind the table load (published the way
 * MainActivityTask mode 1 does, with this packets added to the table) and with the web
 * stand-in running: battle records (save, list, view, upload, re-upload, delete, and the upload by
 * itself on a verified map), the homework sync from the quest, mission and purchase packets, the
 * studio snapshot from the personal data packets, and the item guard's warnings. The capture reads
 * a replay file made here (CaptureService's header gives the record format) of packets in the body
 * layouts dispatchPacket's comment gives; CaptureService's clock is Robolectric's, so the measured
 * time is set here. Then the rules these jobs rest on.
 */
package com.m1i.lli.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.p;

import app.binary.AppDataUtils;
import app.binary.AppServices;
import app.binary.ConfirmDialogListener;
import app.binary.MobileBattleRule;
import app.binary.RegionConfig;
import app.binary.SnapshotManager;
import app.binary.Tables;
import app.binary.UiStrings;
import app.overlay.ProfileTag;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.m1i.lli.capture.CaptureService")
public class CaptureSideJobsTest {
    private static final byte[] START = {(byte) 0xA4, 0x4E, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] END = {0x5C, 0x4F, 0, 0, 0, 0, 0, 0, 0};
    private static final int SERVER = 0xCB00710A;
    private static final int CRIT = 1;
    // This packets, which the code names without a table entry of their own.
    private static final String[] SIDE_PACKETS = {"CHANNEL_MyCharacterPersonalDataSnapshot_NTF",
            "CHANNEL_HousingOwnership_NTF", "CHANNEL_MyQuestState_NTF", "CHANNEL_MyMissionState_NTF", "CHANNEL_MyBuyState_NTF"};
    private static final long STUDIO = 301L;
    private static final long QUESTS = 303L;
    private static final long MISSIONS = 304L;
    private static final long PURCHASES = 305L;
    private static final long ALPHA = 1001L;
    private static final long BETA = 1002L;
    private static final byte[] ACCOUNT = {0x0A, 0x1B, 0x2C, 0x3D};
    private static final byte[] WATCHED = {0x19, 0x19, 0x42, 0x1B};
    private static final long FOOD_BUFF = 787846445L;
    private static final long POTION_BUFF = 408227813L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CaptureService> controller;
    private CaptureService service;
    private ActivityController<MainActivity> screen;
    private File replay;
    private String token;

    @Before
    public void setUp() throws JSONException, IOException {
        JSONObject table = Tables.table();
        for (int i = 0; i < SIDE_PACKETS.length; i++) {
            table.getJSONObject("packets").put(SIDE_PACKETS[i], new JSONObject().put("id", STUDIO + i).put("direction", "GC"));
        }
        Map<String, String> files = new HashMap<>();
        files.put("map_code_names.enc", "{\"MAP01\":\"Forest\"}");
        files.put("dps_skill_names.enc", "{\"11\":\"Slash\",\"12\":\"Pierce\",\"13\":\"Arrow\"}");
        files.put("barter_exchange_catalog.enc", "{\"BARTER_EGG\":{\"limit\":1}}");
        Tables.publish(table, files);
        System.setProperty("lli.baseUrl", "http://127.0.0.1:" + WebStandIn.start(0));
        token = WebStandIn.openSession("Tester", "tester@standin.example");
        app.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0).edit().putString("session_token", token)
                .putString("display_name", "Tester").putString("email", "tester@standin.example").putLong("user_id", 1L).commit();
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
        WebStandIn.stop();
        System.clearProperty("lli.baseUrl");
        System.clearProperty("lli.replay");
        replay.delete();
        Tables.reset();
        SnapshotManager.reset();
        AppServices.INSTANCE.clearSession();
        AppDataUtils.cachedMappings = null;
        UiStrings.resources = null;
    }

    // Little-endian writer for packet bodies.
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Bytes zeros(int n) {
            return raw(new byte[n]);
        }

        Bytes i16(int v) {
            return raw(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) v).array());
        }

        Bytes i32(int v) {
            return raw(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
        }

        Bytes i64(long v) {
            return raw(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
        }

        Bytes f32(float v) {
            return i32(Float.floatToIntBits(v));
        }

        Bytes str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            return i32(b.length).raw(b);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static byte[] frame(long id, byte[] body) {
        return new Bytes().raw(START).i32((int) id).i32(body.length).raw(body).raw(END).bytes();
    }

    private static byte[] damage(long attacker, long target, long amount, int flags) {
        return frame(Tables.DAMAGE_FLOATER, new Bytes().i64(attacker).i64(target).i64(amount).i32(flags).bytes());
    }

    private static byte[] skill(long actor, int skillId) {
        return frame(Tables.SKILL_ACTION, new Bytes().i64(actor).i32(skillId).bytes());
    }

    private static byte[] character(long actor, String name) {
        return frame(Tables.APPEARING_CHARACTER, new Bytes().i64(actor).str(name).bytes());
    }

    private static byte[] buff(long actor, long buffId) {
        return frame(Tables.BUFF_ADD, new Bytes().i64(actor).i64(buffId).i32(1).i32(60000).bytes());
    }

    private static byte[] entering(String mapCode, byte[] housing) {
        return frame(Tables.ENTERING_CHANNEL, new Bytes().i64(0x77L).str(mapCode).raw(housing).bytes());
    }

    private static final byte[] SECTION = new Bytes().i32(5).zeros(2 + 20).zeros(20).i32(50).str("")
            .zeros(12 + 5).f32(1.5f).str("").str("").zeros(4 + 4).bytes();
    private static final byte[] HEADER = new Bytes().i32(6).zeros(2 + 24).zeros(20).i32(60).zeros(12 + 5)
            .f32(2f).str("").str("").zeros(4 + 4).bytes();

    // The personal data packet (unframed): the character record BinaryParser.parseFile reads, laid
    // out as BinaryParserTest builds it, with the character's id, its index and account code (the
    // identity block's short id and hex id) and its name.
    private static byte[] personalData(long id, int index, byte[] account, String name) {
        Bytes b = new Bytes().i64(id).zeros(9).str("").zeros(46);
        for (int i = 0; i < 20; i++) {
            b.i64(1000 + i);
        }
        b.zeros(43 * 4 + 10 * 8).f32(2.6f).f32(-1.4f).f32(5f).zeros(4).f32(7.4f).zeros(16).raw(new byte[] {1})
                .i64(11).zeros(40).zeros(24 + 12 + 36).i32(7).zeros(8)
                .zeros(9).i32(2).raw(new byte[] {0x10, 0x27}).i32(0).zeros(5).i32(0).str("").zeros(45)
                .raw(SECTION).raw(HEADER).zeros(13).str("").zeros(31)
                .zeros(13).f32(1.5f).f32(2.5f).f32(3.5f).zeros(34 + 4 + 46).zeros(93)
                .i32(0).i32(2).zeros(28).raw(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).i32(77).f32(1.25f).i32(3000).i64(999)
                .str("").zeros(24).i32(-1).i64(41).i64(42).i64(43)
                .zeros(31).str("").zeros(15).str("").zeros(37)
                .i16(index).raw(account).zeros(2).i32(3).str(name).i64(1_700_000_000_000L).i32(0)
                .zeros(24).str("").zeros(47).i64(9).str("Guild").zeros(8).i32(5).zeros(13);
        byte[] body = b.bytes();
        return new Bytes().i32((int) Tables.PERSONAL_DATA).i32(body.length).raw(body).bytes();
    }

    // Writes the replay file: one TCP segment from the game server per payload, in order.
    private void replay(byte[]... payloads) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long seq = 1000L;
        for (byte[] payload : payloads) {
            ByteBuffer ip = ByteBuffer.allocate(40 + payload.length);
            ip.put((byte) 0x45).put((byte) 0).putShort((short) (40 + payload.length)).putShort((short) 1)
                    .putShort((short) 0x4000).put((byte) 64).put((byte) 6).putShort((short) 0)
                    .putInt(SERVER).putInt((10 << 24) | 2)
                    .putShort((short) 7001).putShort((short) 40000).putInt((int) seq).putInt(0)
                    .put((byte) 0x50).put((byte) 0x18).putShort((short) 65535).putInt(0).put(payload);
            out.write(ByteBuffer.allocate(8).putInt(0).putInt(ip.capacity()).array());
            out.write(ip.array());
            seq += payload.length;
        }
        Files.write(replay.toPath(), out.toByteArray());
    }

    private void command(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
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

    // The capture of the replay made from the payloads, with the measurement running; returns once
    // the condition holds.
    private void fight(BooleanSupplier done, byte[]... payloads) throws Exception {
        replay(payloads);
        command("com.m1i.lli.action.STATS_START");
        command(CaptureService.ACTION_START);
        await(done);
    }

    private MainActivity openScreen() throws InterruptedException {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        await(() -> activity.session != null);
        return activity;
    }

    private static String statusLine(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textStatusLine)).getText().toString();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && !(view instanceof Button)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static View dialogView() {
        return shadowOf(latestDialog()).getView();
    }

    // The button labelled text in the n-th record row of the list dialog.
    private static Button recordButton(int row, String label) {
        List<Button> buttons = new ArrayList<>();
        collectButtons(dialogView(), label, buttons);
        return buttons.get(row);
    }

    private static void collectButtons(View view, String label, List<Button> out) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            out.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), label, out);
            }
        }
    }

    // The DPS_SNAPSHOT_RESULT broadcasts the service sent for a mode.
    private List<Intent> results(String mode) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.m1i.lli.action.DPS_SNAPSHOT_RESULT".equals(intent.getAction())
                    && mode.equals(intent.getStringExtra("dps_snapshot_mode"))) {
                found.add(intent);
            }
        }
        return found;
    }

    // The battle record the web stand-in stored for a result's view URL.
    private static JSONObject uploaded(Intent result) {
        String url = result.getStringExtra("dps_snapshot_url");
        return WebStandIn.upload(url.substring(url.lastIndexOf('/') + 1));
    }

    private File[] records() {
        File[] files = new File(app.getFilesDir(), RegionConfig.regionSuffix("dps_snapshots")).listFiles();
        return files == null ? new File[0] : files;
    }

    // Alpha (the own character) hits 5001 with Slash (1000, then 2000 critical) and 5002 with
    // Pierce (4000); Beta hits 5001 with Arrow (500). Over 4 s: Alpha 7000 at 1750 DPS, Beta 500
    // at 125; 5002 took the most (4000), 5001 took 3500.
    private void twoUserFight() throws Exception {
        fight(() -> service.appNames.containsKey(BETA) && totalOf(BETA) == 500L,
                concat(personalData(ALPHA, 0, ACCOUNT, "Alpha"), entering("MAP01", new byte[0]), character(BETA, "Beta")),
                concat(skill(ALPHA, 11), damage(ALPHA, 5001L, 1000L, 0), damage(ALPHA, 5001L, 2000L, CRIT),
                        skill(ALPHA, 12), damage(ALPHA, 5002L, 4000L, 0)),
                concat(skill(BETA, 13), damage(BETA, 5001L, 500L, 0)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    }

    private long totalOf(long user) {
        try {
            JSONArray rows = service.buildSnapshot().getJSONArray("UserRows");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getLong("UserId") == user) {
                    return rows.getJSONObject(i).getLong("TotalDamage");
                }
            }
            return 0L;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        Bytes b = new Bytes();
        for (byte[] part : parts) {
            b.raw(part);
        }
        return b.bytes();
    }

    @Test
    public void battleRecordsAreSavedListedViewedUploadedAndDeleted() throws Exception {
        twoUserFight();
        command("com.m1i.lli.action.STATS_STOP");
        MainActivity activity = openScreen();
        activity.findViewById(R.id.buttonSnapshotSave).performClick();
        deliver();
        await(() -> UiStrings.lookup("전투 기록을 저장했습니다.").equals(statusLine(activity)));
        assertEquals(1, records().length);

        activity.findViewById(R.id.buttonStatusRecords).performClick();
        assertEquals(Arrays.asList("ID:5002", UiStrings.format("{0}  ·  DPS {1}  ·  피해 {2}", "Forest", "1,750", "7,000")),
                texts(dialogView()));
        recordButton(0, UiStrings.lookup("열기")).performClick();
        AlertDialog view = latestDialog();
        assertEquals("ID:5002", shadowOf(view).getTitle().toString());
        assertEquals(String.join("\n", "Forest", "DPS 1,750", UiStrings.format("총 피해 {0}", "7,000"),
                UiStrings.format("전투 시간 {0}", "4.0초"), "",
                UiStrings.lookup("참여자"), "Alpha  7,000  ·  DPS 1,750", "Beta  500  ·  DPS 125", "",
                UiStrings.lookup("대상"), "ID:5002  4,000", "ID:5001  3,000", "",
                UiStrings.lookup("스킬"), "Pierce  4,000", "Slash  3,000"),
                ((TextView) ((ScrollView) shadowOf(view).getView()).getChildAt(0)).getText().toString());

        // Upload: saved again and sent to the web.
        view.dismiss();
        activity.findViewById(R.id.buttonSnapshotUpload).performClick();
        deliver();
        await(() -> UiStrings.lookup("전투 기록을 웹에 업로드했습니다.").equals(statusLine(activity)));
        JSONObject upload = uploaded(results("upload").get(0));
        assertEquals(token, upload.getString("session_token"));
        assertEquals(7000L, upload.getJSONObject("snapshot").getLong("TotalDamage"));
        assertEquals(ALPHA, upload.getJSONObject("snapshot").getLong("UploaderUserId"));
        assertEquals("mobile_manual", upload.getJSONObject("upload_context").getString("Reason"));
        assertEquals(2, records().length);

        // Re-upload from the record's view.
        activity.findViewById(R.id.buttonStatusRecords).performClick();
        recordButton(1, UiStrings.lookup("열기")).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        await(() -> UiStrings.lookup("저장된 전투 기록을 웹에 업로드했습니다.").equals(statusLine(activity)));
        JSONObject again = uploaded(results("reupload").get(0));
        assertEquals(7000L, again.getJSONObject("snapshot").getLong("TotalDamage"));
        assertEquals("mobile_saved", again.getJSONObject("upload_context").getString("Reason"));

        // Delete one after confirming; the list opens again with the other.
        activity.findViewById(R.id.buttonStatusRecords).performClick();
        recordButton(0, UiStrings.lookup("삭제")).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UiStrings.lookup("전투 기록을 삭제했습니다."), statusLine(activity));
        assertEquals(1, records().length);
        assertEquals(1, texts(dialogView()).size() / 2);

        // With the figures reset there is nothing to save.
        command("com.m1i.lli.action.STATS_RESET");
        activity.findViewById(R.id.buttonSnapshotSave).performClick();
        deliver();
        await(() -> UiStrings.lookup("저장할 전투 데이터가 없습니다.").equals(statusLine(activity)));
        assertEquals(1, records().length);
    }

    @Test
    public void deletingARecordTakesOnlyJsonFilesOfTheRecordsFolder() throws Exception {
        MainActivity activity = openScreen();
        File folder = new File(app.getFilesDir(), RegionConfig.regionSuffix("dps_snapshots"));
        folder.mkdirs();
        File text = new File(folder, "notes.txt");
        File outside = new File(app.getFilesDir(), "outside.json");
        Files.write(text.toPath(), new byte[] {1});
        Files.write(outside.toPath(), new byte[] {1});

        new ConfirmDialogListener(activity, "notes.txt", 2).onClick(null, 0);
        assertEquals(UiStrings.lookup("전투 기록을 삭제하지 못했습니다."), statusLine(activity));
        new ConfirmDialogListener(activity, "../outside.json", 2).onClick(null, 0);
        assertEquals(UiStrings.lookup("전투 기록을 삭제하지 못했습니다."), statusLine(activity));
        assertTrue(text.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void aFightOnAVerifiedMapIsUploadedOnceByItself() throws Exception {
        twoUserFight();
        // START's OverlayTask 1 finds no rules here (the table is encrypted); the rules are then
        // published into the service's map the way that task does.
        await(() -> ShadowLog.getLogsForTag("MobilayMini").stream().anyMatch(log -> log.msg.startsWith("verified battle upload maps")));
        service.verifiedUploadMaps.clear();
        service.verifiedUploadMaps.putAll(Collections.singletonMap("MAP01", new MobileBattleRule("MAP01", "")));

        command("com.m1i.lli.action.STATS_STOP");
        await(() -> results("auto_upload").size() == 1);
        JSONObject upload = uploaded(results("auto_upload").get(0));
        assertEquals(7000L, upload.getJSONObject("snapshot").getLong("TotalDamage"));
        JSONObject context = upload.getJSONObject("upload_context");
        assertEquals("mobile_auto", context.getString("Reason"));
        assertEquals("MAP01", context.getJSONObject("AutoCategory").getString("MapCode"));
        assertEquals(upload.getString("client_upload_id"), service.lastUploadedKey);

        // The same record again (no new hits) has the same key: not uploaded twice. A save queued
        // behind it on the same thread shows the upload task has run.
        command("com.m1i.lli.action.STATS_START");
        command("com.m1i.lli.action.STATS_STOP");
        command("com.m1i.lli.action.DPS_SNAPSHOT_SAVE");
        await(() -> results("save").size() == 1);
        assertEquals(1, results("auto_upload").size());
    }

    private static void publishMappings() throws JSONException {
        AppDataUtils.cachedMappings = AppDataUtils.parseContentMappings(new JSONObject()
                .put("arbeit", new JSONArray().put(new JSONObject().put("id", 7001).put("key", "arbeit_bakery")))
                .put("daily_mission_membership", new JSONArray().put(31).put(32)));
        AppDataUtils.cachedAtMillis = System.currentTimeMillis();
    }

    // Quests 7001 (an arbeit, rewarded) and 9999 (not listed); daily mission 31 received, 32 not;
    // purchases of BARTER_EGG (in the barter catalog) and SHOP_X (not).
    private static byte[] homeworkPackets() {
        return concat(frame(QUESTS, new Bytes().i32(2).i64(1L).i64(7001L).i32(1).i64(2L).i64(9999L).i32(0).bytes()),
                frame(MISSIONS, new Bytes().i32(2).i32(31).i32(1).i32(1).i32(32).i32(0).i32(0).bytes()),
                frame(PURCHASES, new Bytes().i32(2).str("BARTER_EGG").i32(1).i64(1_700_000_000_000L)
                        .str("SHOP_X").i32(2).i64(1_700_000_000_000L).bytes()));
    }

    private JSONArray serverTasks() {
        JSONArray characters = WebStandIn.session(token).document.optJSONArray("characters");
        JSONObject character = characters == null ? null : characters.optJSONObject(0);
        return character == null ? null : character.optJSONArray("tasks");
    }

    @Test
    public void questMissionAndPurchasePacketsChangeTheCharactersHomework() throws Exception {
        publishMappings();
        fight(() -> serverTasks() != null && serverTasks().length() == 3,
                personalData(ALPHA, 0, ACCOUNT, "Alpha"), homeworkPackets());

        JSONObject character = WebStandIn.session(token).document.getJSONArray("characters").getJSONObject(0);
        assertEquals(String.valueOf(ALPHA), character.getString("characterKey"));
        assertEquals("Alpha", character.getString("name"));
        assertEquals("[{\"name\":\"arbeit_bakery\",\"done\":true},{\"name\":\"daily_mission_membership\",\"done\":false},"
                + "{\"name\":\"BARTER_EGG\",\"done\":true}]", serverTasks().toString());

        MainActivity activity = openScreen();
        await(() -> texts(activity.findViewById(R.id.homeworkList)).contains("BARTER_EGG · " + UiStrings.lookup("완료")));
        List<String> list = texts(activity.findViewById(R.id.homeworkList));
        assertTrue(list.contains(UiStrings.format("남은 숙제 {0}개 / 완료 {1}개", 1, 2)));
        assertTrue(list.contains("arbeit_bakery · " + UiStrings.lookup("완료")));
        assertTrue(list.contains("daily_mission_membership · " + UiStrings.lookup("대기")));
    }

    @Test
    public void homeworkChangesAreRetriedWhileTheServerFails() throws Exception {
        publishMappings();
        // The character's first sync and its first retry fail; the retries go on until it holds.
        WebStandIn.failNext(2);
        fight(() -> serverTasks() != null && serverTasks().length() == 3, personalData(ALPHA, 0, ACCOUNT, "Alpha"),
                homeworkPackets());
        assertTrue(service.pendingQueue.isEmpty());
    }

    @Test
    public void homeworkRetriesStopAtTheTenthAttempt() throws Exception {
        service.activeCharacterKey.set(ALPHA);
        WebStandIn.stop();
        synchronized (service.stateLock) {
            service.pendingQueue.add(new ProfileTag(9, "[]", "incremental"));
        }
        service.drainPendingTask();
        await(() -> !service.paused);
        ProfileTag retry = service.pendingQueue.peekFirst();
        assertEquals(10, retry.concurrency);

        // The tenth retry fails too and is dropped.
        synchronized (service.stateLock) {
            service.pendingQueue.clear();
            service.paused = true;
        }
        new p(service, 8, retry).run();
        assertTrue(service.pendingQueue.isEmpty());
        assertFalse(service.paused);
    }

    // The housing state AppDataUtils.parseHousingState reads: housing 555 of account 777, realm 3,
    // named "Home", with no furniture or rooms.
    private static byte[] housing() {
        return new Bytes().i32(10).i64(20L).i16(1).i32(0).f32(0f).i32(0)
                .i64(555L).i32(40).i64(777L).i32(3).i64(0L).str("Home").str("")
                .zeros(8).zeros(2).i32(0).i32(0).i32(8).i32(8).i32(50).i32(0).i32(0).i32(0).bytes();
    }

    private static void section(Bytes sections, String name, byte[] data) {
        sections.str(name).i32(data.length).raw(data);
    }

    @Test
    public void personalDataGivesAStudioSnapshotThatTheStudioUploadSends() throws Exception {
        Bytes sections = new Bytes().i32(3);
        section(sections, "appearance", new Bytes().i16(1).f32(1.5f).zeros(13 * 4).bytes());
        section(sections, "costumeSlots", new Bytes().i32(1).i32(4).i64(9001L).i32(600).bytes());
        section(sections, "ownership", new Bytes().raw(new byte[] {1}).i64(555L).i32(0).i64(0L).bytes());
        fight(() -> SnapshotManager.snapshotJson != null, personalData(ALPHA, 2, ACCOUNT, "Alpha"),
                entering("HOME01", housing()), frame(STUDIO, sections.bytes()));

        JSONObject snapshot = new JSONObject(SnapshotManager.INSTANCE.toJson());
        assertEquals("0A1B2C3D", snapshot.getString("accountCode"));
        assertEquals(2, snapshot.getInt("characterIndex"));
        assertEquals("Alpha", snapshot.getString("characterName"));
        JSONObject parts = snapshot.getJSONObject("sections");
        assertEquals(Arrays.asList("appearance", "costumeSlots", "homeLayout"), sortedKeys(parts));
        assertEquals(1.5, parts.getJSONObject("appearance").getJSONArray("items").getJSONObject(0).getDouble("heightModifier"), 0.0);
        JSONObject slot = parts.getJSONObject("costumeSlots").getJSONArray("items").getJSONObject(0);
        assertEquals(4, slot.getInt("slot"));
        assertEquals("9001", slot.getJSONObject("item").getString("instanceId"));
        JSONObject home = parts.getJSONObject("homeLayout").getJSONArray("items").getJSONObject(0);
        assertEquals("555", home.getString("housingId"));
        assertEquals("Home", home.getString("name"));

        MainActivity activity = openScreen();
        activity.findViewById(R.id.buttonStudioUpload).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = UiStrings.format("{0} 업로드 완료 · 마이홈 배치 {1}", "Alpha", UiStrings.lookup("포함"));
        await(() -> done.equals(((TextView) activity.findViewById(R.id.textStudioResult)).getText().toString()));
        List<JSONObject> stored = WebStandIn.session(token).snapshots;
        assertEquals(1, stored.size());
        assertEquals("0A1B2C3D", stored.get(0).getString("accountCode"));
        assertEquals(Arrays.asList("appearance", "costumeSlots", "homeLayout"), sortedKeys(stored.get(0).getJSONObject("sections")));
    }

    // The resident list of housing 555 for the owner check: its key announced (opcode 0), then the
    // list (opcode 1) deflated and masked with that key, naming the owner 777 (flagged) and
    // resident, all of realm 3.
    private static byte[] residentList(long resident) {
        Bytes records = new Bytes().i64(555L).i32(2);
        for (long id : new long[] {777L, resident}) {
            byte[] name = "Resident".getBytes(StandardCharsets.UTF_8);
            records.i64(id).i32(3).i64(id << 20).i32(name.length).raw(name).i32(100).i32(0).zeros(12)
                    .raw(new byte[] {(byte) (id == 777L ? 1 : 0)}).i32(0);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(records.bytes());
        deflater.finish();
        byte[] list = new byte[512];
        list = Arrays.copyOf(list, deflater.deflate(list));
        deflater.end();
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (i * 37 + 11);
        }
        for (int i = 0; i < list.length; i++) {
            list[i] ^= key[i % 16];
        }
        return concat(frame(STUDIO + 1, new Bytes().i32(0).raw(key).bytes()), frame(STUDIO + 1, new Bytes().i32(1).raw(list).bytes()));
    }

    @Test
    public void aResidentListNamingTheOwnAccountAddsTheHomeLayout() throws Exception {
        // Account code 60452301 encodes account 0x0123456 (AppDataUtils.matchesEncodedId).
        byte[] account = {0x60, 0x45, 0x23, 0x01};
        Bytes sections = new Bytes().i32(1);
        section(sections, "ownership", new Bytes().raw(new byte[] {0}).i64(0L).i32(0).i64(0L).bytes());
        fight(() -> SnapshotManager.ownerIds.size() == 2, personalData(ALPHA, 0, account, "Alpha"),
                entering("HOME01", housing()), frame(STUDIO, sections.bytes()), residentList(0x0123456L));

        assertEquals(UiStrings.lookup("공동소유자 확인됨"), SnapshotManager.statusMessage);
        assertTrue(new JSONObject(SnapshotManager.INSTANCE.toJson()).getJSONObject("sections").has("homeLayout"));
    }

    private static List<String> sortedKeys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        return keys;
    }

    // The item guard's alerts as the notification path forwards them to the web (Discord
    // forwarding is switched on in these tests), after the capture's work has settled.
    private List<String> alerts(int expected) throws InterruptedException {
        await(() -> WebStandIn.session(token).notifications.size() >= expected);
        Thread.sleep(300);
        List<String> messages = new ArrayList<>();
        for (JSONObject notice : new ArrayList<>(WebStandIn.session(token).notifications)) {
            assertEquals("character_check", notice.optString("event_type"));
            assertEquals(UiStrings.lookup("캐릭터 체크"), notice.optString("title"));
            messages.add(notice.optString("message"));
        }
        return messages;
    }

    private void forwardAlerts() {
        app.getSharedPreferences(RegionConfig.regionSuffix("laymini_notifications"), 0).edit()
                .putBoolean("discord_enabled", true).commit();
    }

    // Two fights of the own character, each hitting a monster, taking a food buff (the first
    // fight) or a potion buff (the second) and hitting again.
    private List<String> foodThenPotion(byte[] account, int expected) throws Exception {
        forwardAlerts();
        fight(() -> totalOf(ALPHA) == 150L, personalData(ALPHA, 0, account, "Alpha"),
                concat(damage(ALPHA, 5001L, 100L, 0), buff(ALPHA, FOOD_BUFF), damage(ALPHA, 5001L, 50L, 0)));
        command("com.m1i.lli.action.STOP");
        command("com.m1i.lli.action.STATS_RESET");
        fight(() -> totalOf(ALPHA) == 250L,
                concat(damage(ALPHA, 5001L, 200L, 0), buff(ALPHA, POTION_BUFF), damage(ALPHA, 5001L, 50L, 0)));
        return alerts(expected);
    }

    @Test
    public void aWatchedCharactersFoodAndPotionDuringAFightRaiseTheWarnings() throws Exception {
        assertEquals(Arrays.asList(UiStrings.lookup("금지된 음식버프"), UiStrings.lookup("전투 중 비약 사용")), foodThenPotion(WATCHED, 2));
    }

    @Test
    public void anUnwatchedCharacterRaisesNoWarning() throws Exception {
        assertEquals(Collections.emptyList(), foodThenPotion(ACCOUNT, 0));
    }

    @Test
    public void anotherPlayerAppearingDuringAWatchedFightIsTheFightsOneWarning() throws Exception {
        forwardAlerts();
        fight(() -> totalOf(ALPHA) == 150L, personalData(ALPHA, 0, WATCHED, "Alpha"),
                concat(damage(ALPHA, 5001L, 100L, 0), character(BETA, "Beta"), buff(ALPHA, FOOD_BUFF),
                        damage(ALPHA, 5001L, 50L, 0)));
        assertEquals(Collections.singletonList(UiStrings.lookup("전투 중 다른 플레이어 유입")), alerts(1));
    }
}
