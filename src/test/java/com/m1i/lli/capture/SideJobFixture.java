/*
 * The fixture of the capture's side-job tests: the packet table published the way MainActivityTask
 * mode 1 does, with the packets CaptureService names for the studio, housing, quest, mission and
 * purchase data added; the name tables these jobs read; the web stand-in with a signed-in session;
 * a capture service reading a replay file made here (CaptureService's header gives the record
 * format) of packets in the body layouts dispatchPacket's comment gives. Not a test itself.
 */
package com.m1i.lli.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.binary.AppDataUtils;
import app.binary.AppServices;
import app.binary.RegionConfig;
import app.binary.SnapshotManager;
import app.binary.Tables;
import app.binary.UiStrings;

import com.m1i.lli.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WebStandIn;

abstract class SideJobFixture {
    private static final byte[] START = {(byte) 0xA4, 0x4E, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] END = {0x5C, 0x4F, 0, 0, 0, 0, 0, 0, 0};
    private static final int SERVER = 0xCB00710A;
    // This packets, which the code names without a table entry of their own.
    static final String[] SIDE_PACKETS = {"CHANNEL_MyCharacterPersonalDataSnapshot_NTF",
            "CHANNEL_HousingOwnership_NTF", "CHANNEL_MyQuestState_NTF", "CHANNEL_MyMissionState_NTF", "CHANNEL_MyBuyState_NTF"};
    static final long STUDIO = 301L;
    static final long QUESTS = 303L;
    static final long MISSIONS = 304L;
    static final long PURCHASES = 305L;
    static final long ALPHA = 1001L;
    static final long BETA = 1002L;
    static final byte[] ACCOUNT = {0x0A, 0x1B, 0x2C, 0x3D};

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<CaptureService> controller;
    CaptureService service;
    ActivityController<MainActivity> screen;
    File replay;
    String token;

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
        System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
        System.clearProperty("lli.replay");
        replay.delete();
        Tables.reset();
        SnapshotManager.reset();
        AppServices.INSTANCE.clearSession();
        AppDataUtils.cachedMappings = null;
        UiStrings.resources = null;
    }

    // Little-endian writer for packet bodies.
    static final class Bytes {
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

    static byte[] frame(long id, byte[] body) {
        return new Bytes().raw(START).i32((int) id).i32(body.length).raw(body).raw(END).bytes();
    }

    static byte[] damage(long attacker, long target, long amount, int flags) {
        return frame(Tables.DAMAGE_FLOATER, new Bytes().i64(attacker).i64(target).i64(amount).i32(flags).bytes());
    }

    static byte[] character(long actor, String name) {
        return frame(Tables.APPEARING_CHARACTER, new Bytes().i64(actor).str(name).bytes());
    }

    static byte[] entering(String mapCode, byte[] housing) {
        return frame(Tables.ENTERING_CHANNEL, new Bytes().i64(0x77L).str(mapCode).raw(housing).bytes());
    }

    private static final byte[] SECTION = new Bytes().i32(5).zeros(2 + 20).zeros(20).i32(50).str("")
            .zeros(12 + 5).f32(1.5f).str("").str("").zeros(4 + 4).bytes();
    private static final byte[] HEADER = new Bytes().i32(6).zeros(2 + 24).zeros(20).i32(60).zeros(12 + 5)
            .f32(2f).str("").str("").zeros(4 + 4).bytes();

    // The personal data packet (unframed): the character record BinaryParser.parseFile reads, laid
    // out as BinaryParserTest builds it, with the character's id, its index and account code (the
    // identity block's short id and hex id) and its name.
    static byte[] personalData(long id, int index, byte[] account, String name) {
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
    void replay(byte[]... payloads) throws IOException {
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

    void command(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    // Hands the intents the app started to the service, as the system does.
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            deliver();
        }
        assertTrue(condition.getAsBoolean());
    }

    // The capture of the replay made from the payloads, with the measurement running; returns once
    // the condition holds.
    void fight(BooleanSupplier done, byte[]... payloads) throws Exception {
        replay(payloads);
        command("com.m1i.lli.action.STATS_START");
        command(CaptureService.ACTION_START);
        await(done);
    }

    MainActivity openScreen() throws InterruptedException {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        await(() -> activity.session != null);
        return activity;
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

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    long totalOf(long user) {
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

    static byte[] concat(byte[]... parts) {
        Bytes b = new Bytes();
        for (byte[] part : parts) {
            b.raw(part);
        }
        return b.bytes();
    }
}
