/*
 * The fixture of the capture's side-job tests: the packet table published the way MainActivityTask
 * mode 1 does, with the packets CaptureService names for the studio, housing, quest, mission and
 * purchase data added; the name tables these jobs read; the web stand-in with a signed-in session;
 * a capture service reading a replay file made here (Replay; CaptureService's header gives the
 * record format) of packets in the body layouts dispatchPacket's comment gives. Not a test itself.
 */
package com.m1i.lli.capture;

import static com.m1i.lli.capture.Replay.frame;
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
import app.binary.Records.Bytes;
import app.binary.RegionConfig;
import app.binary.SnapshotManager;
import app.binary.Tables;
import app.binary.UiStrings;

import com.m1i.lli.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
    private static final int SERVER = 0xCB00710A;
    // The side jobs' packets, which the code names without a table entry of their own.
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

    static byte[] entering(String mapCode, byte[] housing) {
        return frame(Tables.ENTERING_CHANNEL, new Bytes().i64(0x77L).str(mapCode).raw(housing).bytes());
    }

    // Writes the replay file: one TCP segment from the game server per payload, in order.
    void replay(byte[]... payloads) throws IOException {
        Replay file = new Replay(SERVER, 7001, 40000, true);
        for (byte[] payload : payloads) {
            file.received(0, payload);
        }
        file.write(replay);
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
}
