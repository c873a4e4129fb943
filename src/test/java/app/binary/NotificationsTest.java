/*
 * The app's alerts as the program raises them: the test alert from the notification page, and the
 * keyword, processing and gathering-search alerts the capture service raises from chat, queue and
 * gathering packets through its own NotificationDispatcher, with no main screen running. These jobs
 * run behind the table load (Tables, with the packets AppDataUtils names added) from a replay file
 * made here (CaptureService's header gives the record format) of packets in the layouts
 * AppDataUtils.parseChatMessages and parseQueueUpdates read. Overlays are read from Robolectric's window manager,
 * sounds from its MediaPlayer (which plays the app's raw sounds and nothing else) and forwarded
 * alerts from the web stand-in. Then the dispatcher's rules: the local switch against forwarding,
 * the forwarding failures it reports, and a sound that cannot play.
 */
package app.binary;

import static com.m1i.lli.capture.Replay.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.binary.Records.Bytes;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.Replay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.m1i.lli.capture.CaptureService")
public class NotificationsTest {
    private static final String[] PACKETS = {"CHANNEL_ListenNormalChat_NTF", "CHANNEL_ListenGlobalChat_NTF",
            "REPLICATION_Altering_UpdateQueues_REPL", "REPLICATION_ShortCut_AddActiveShortCut_REPL",
            "REPLICATION_ShortCut_RemoveActiveShortCut_REPL", "REPLICATION_AutoPlay_UpdateAutoPlayTarget_REPL",
            "REPLICATION_GatheringState_SuccessGathering_REPL", "REPLICATION_GatheringState_FailGathering_REPL"};
    private static final long NORMAL_CHAT = 401L;
    private static final long WORLD_CHAT = 402L;
    private static final long QUEUES = 403L;
    private static final String KEYWORD_TITLE = "키워드 알림";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<CaptureService> controller;
    private ActivityController<MainActivity> screen;
    private File replay;
    private String token;

    @Before
    public void setUp() throws JSONException, IOException {
        JSONObject table = Tables.table();
        for (int i = 0; i < PACKETS.length; i++) {
            table.getJSONObject("packets").put(PACKETS[i], new JSONObject().put("id", NORMAL_CHAT + i).put("direction", "GC"));
        }
        Tables.publish(table);
        System.setProperty("lli.baseUrl", "http://127.0.0.1:" + WebStandIn.start(0));
        token = WebStandIn.openSession("Tester", "tester@standin.example");
        for (int i = 1; i <= 10; i++) {
            Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/sound" + i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        replay = File.createTempFile("replay", ".bin");
        System.setProperty("lli.replay", replay.getPath());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        if (controller != null) {
            controller.destroy();
        }
        WebStandIn.stop();
        System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
        System.clearProperty("lli.replay");
        replay.delete();
        Tables.reset();
    }

    // A normal chat line; extra bytes after it are the mistake the parser refuses.
    private static byte[] normal(String sender, String text, int extra) {
        return frame(NORMAL_CHAT, new Bytes().zeros(16).str(sender).str(text).str("").zeros(4 + 4).zeros(1).i32(0)
                .zeros(4 + extra).bytes());
    }

    // A world chat line from the server with this number (RegionConfig.itemName).
    private static byte[] world(int server, String sender, String text) {
        return frame(WORLD_CHAT, new Bytes().zeros(16).i32(server).zeros(8).str(sender).str(text).str("").zeros(4)
                .str("").zeros(24 + 4).i32(0).zeros(4 + 4).bytes());
    }

    // A queue update: per table its id, then its entries (a number each, with a time made from it).
    private static byte[] queues(int[]... tables) {
        Bytes b = new Bytes().i32(0).i32(tables.length);
        for (int[] table : tables) {
            b.i32(table[0]).i32(table.length - 1);
            for (int i = 1; i < table.length; i++) {
                b.zeros(20).i32(table[i]).i64(table[i] * 10000L);
            }
            b.zeros(8).i64(1700000000L).zeros(4);
        }
        return frame(QUEUES, b.bytes());
    }

    // A gathering packet (PACKETS from index 3 on) with this shortcut key among its bytes.
    private static byte[] gathering(int packet, String key) {
        return frame(NORMAL_CHAT + packet, new Bytes().i64(5L).i32(key.length()).raw(key.getBytes(StandardCharsets.US_ASCII)).i32(1).bytes());
    }

    // The channel entry that ends each replay: once its session shows, every line before it is read.
    private static final byte[] LAST = frame(Tables.ENTERING_CHANNEL, new Bytes().i64(0x77L).str("MAP01").bytes());

    // Captures the replay of these packets (one TCP segment from the game server each) to its end.
    private void capture(byte[]... packets) throws Exception {
        Replay file = new Replay(0xCB00710A, 7001, 40000, true);
        for (byte[] payload : packets) {
            file.received(0, payload);
        }
        file.write(replay);
        if (controller == null) {
            controller = Robolectric.buildService(CaptureService.class).create();
        }
        CaptureService service = controller.get();
        service.mapSession = null;
        service.onStartCommand(new Intent(CaptureService.ACTION_START), 0, 1);
        await(() -> service.mapSession != null);
        service.onStartCommand(new Intent("com.m1i.lli.action.STOP"), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    // The notification settings, stored as the settings pages store them.
    private SharedPreferences.Editor prefs() {
        return Prefs.getPrefs(app).edit();
    }

    private void keywordRules(JSONArray rules) {
        prefs().putString("keyword_rules_json", rules.toString()).commit();
    }

    private static JSONObject rule(String keyword, String channel, String... servers) throws JSONException {
        return new JSONObject().put("keyword", keyword).put("channels", new JSONArray().put(channel))
                .put("servers", new JSONArray(Arrays.asList(servers)));
    }

    private void storeSession() {
        app.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0).edit().putString("session_token", token)
                .putString("display_name", "Tester").putString("email", "tester@standin.example").putLong("user_id", 1L).commit();
    }

    // The alert windows showing: title and body of each.
    private List<String> alerts() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<String> shown = new ArrayList<>();
        for (View view : windows.getViews()) {
            ViewGroup box = view instanceof LinearLayout ? (LinearLayout) view : null;
            if (box != null && box.getChildCount() == 2 && box.getChildAt(0) instanceof TextView && box.getChildAt(1) instanceof TextView) {
                shown.add(((TextView) box.getChildAt(0)).getText() + " | " + ((TextView) box.getChildAt(1)).getText());
            }
        }
        return shown;
    }

    private LinearLayout alertWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 2) {
                return (LinearLayout) view;
            }
        }
        return null;
    }

    // The sounds started: the raw sound's name and the volume.
    private List<String> sounds() {
        List<String> started = new ArrayList<>();
        synchronized (players) {
            for (ShadowMediaPlayer player : players) {
                if (player.getSourceUri() != null && player.getState() == ShadowMediaPlayer.State.STARTED) {
                    started.add(player.getSourceUri().getLastPathSegment() + " " + player.getLeftVolume());
                }
            }
        }
        return started;
    }

    private List<String> forwarded(int expected) throws InterruptedException {
        await(() -> WebStandIn.session(token).notifications.size() >= expected);
        Thread.sleep(300);
        List<String> sent = new ArrayList<>();
        for (JSONObject notice : new ArrayList<>(WebStandIn.session(token).notifications)) {
            sent.add(notice.optString("event_type") + " | " + notice.optString("title") + " | " + notice.optString("message"));
        }
        Collections.sort(sent);
        return sent;
    }

    private MainActivity openNotificationPage() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.tabNotification).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theTestAlertShowsAndSoundsAsTheSettingsSayAndNothingWhileAlertsAreOff() {
        // A volume past 100 is the mistake: it plays at full volume.
        prefs().putBoolean("sound_enabled", true).putString("sound_type", "sound3").putInt("volume_percent", 250)
                .putString("position", "top_left").commit();
        MainActivity activity = openNotificationPage();
        activity.findViewById(R.id.buttonTestNotice).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList("[알림 테스트] | 설정한 알림 경로로 정상 표시됩니다."), alerts());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) alertWindow().getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(Collections.singletonList("sound3 1.0"), sounds());
        assertTrue(ShadowToast.showedToast("테스트 알림 전송"));

        // Alerts switched off: the test alert shows and sounds nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.switchNotifications).performClick();
        activity.findViewById(R.id.buttonTestNotice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), alerts());
        assertEquals(1, players.size());
    }

    @Test
    public void aChatLineRaisesTheKeywordAlertOfTheRuleForItsChannelAndServer() throws Exception {
        prefs().putBoolean("sound_enabled", true).putString("sound_type", "sound2").putBoolean("discord_enabled", true).commit();
        storeSession();
        keywordRules(new JSONArray().put(rule("보스", "normal")).put(rule("레이드", "world", "데이안")));
        // The rule's keyword in a line from another server, and in a broken line, raises nothing.
        capture(normal("Alpha", "필드 보스 출현", 0), normal("Beta", "안녕하세요", 0), world(2, "Gamma", "레이드 구함"),
                normal("Delta", "보스 어디", 1), world(1, "Epsilon", "레이드 모집"), LAST);

        assertEquals(Arrays.asList("keyword | 키워드 알림 | [월드] Epsilon (데이안): 레이드 모집",
                "keyword | 키워드 알림 | [일반] Alpha: 필드 보스 출현"), forwarded(2));
        // The second alert of the event takes the place of the first on screen; each played its sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(KEYWORD_TITLE + " | [월드] Epsilon (데이안): 레이드 모집"), alerts());
        assertEquals(Arrays.asList("sound2 0.7", "sound2 0.7"), sounds());

        // In the tw region a server's number names the same server in that region's table.
        RegionConfig.region = "tw";
        try {
            keywordRules(new JSONArray().put(rule("레이드", "world", "鄧肯")));
            capture(world(3, "Zeta", "레이드 모집"), LAST);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(Collections.singletonList(KEYWORD_TITLE + " | [월드] Zeta (鄧肯): 레이드 모집"), alerts());
        } finally {
            RegionConfig.region = "kr";
        }
    }

    // Table 1 finishes two entries, then its last; table 2 keeps one, gains one, then finishes both.
    // A truncated update that would empty table 1 early is dropped.
    private static final byte[][] TABLES = {queues(new int[]{1, 11, 12, 14}, new int[]{2, 13}),
            queues(new int[]{1, 12}, new int[]{2, 13}), frame(QUEUES, new Bytes().i32(0).i32(1).i32(1).i32(0).bytes()),
            queues(new int[]{1}, new int[]{2, 13, 15}), queues(new int[]{1}, new int[]{2}), LAST};

    private List<String> processingAlerts(String condition, int expected) throws Exception {
        prefs().putString("processing_condition", condition).commit();
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        WebStandIn.session(token).notifications.clear();
        capture(TABLES);
        return forwarded(expected);
    }

    @Test
    public void finishedQueueEntriesRaiseTheProcessingAlertAsItsConditionSays() throws Exception {
        capture(TABLES);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.emptyList(), alerts());

        prefs().putBoolean("local_processing_complete", true).putBoolean("discord_enabled", true).commit();
        storeSession();
        String table = "processing_complete | [가공 완료] 제작대 ";
        assertEquals(Arrays.asList(table + "1 | 1개 완료 | 완료 3개, 남음 0개", table + "1 | 2개 완료 | 완료 2개, 남음 1개",
                table + "2 | 2개 완료 | 완료 2개, 남음 0개"), processingAlerts("item", 3));
        assertEquals(Arrays.asList(table + "1 | 제작대 완료 | 완료 3개, 남음 2개", table + "2 | 제작대 완료 | 완료 2개, 남음 0개"),
                processingAlerts("table", 2));
        assertEquals(Collections.singletonList("processing_complete | [가공 완료] 전체 제작대 | 제작대 2 완료 | 완료 5개, 남음 0개\n전체 2/2 제작대 완료"),
                processingAlerts("all_tables", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(alerts().contains("[가공 완료] 전체 제작대 | 제작대 2 완료 | 완료 5개, 남음 0개\n전체 2/2 제작대 완료"));
    }

    @Test
    public void aGatherSearchThatSucceedsOrEndsRaisesItsTextWithTheGatherablesName() throws Exception {
        prefs().putBoolean("discord_enabled", true).commit();
        storeSession();
        // A gathering that ends with no search on, and a removal after the search ended, raise nothing.
        capture(gathering(7, ""), gathering(3, "Shortcut_Gather_Herb_00"), gathering(6, ""), gathering(4, "Shortcut_Gather_Herb_00"),
                gathering(5, "AutoPlay_Gather_IronOre_01"), gathering(7, ""), LAST);
        assertEquals(Arrays.asList("gather_search_complete | [채집물 탐색] | Herb 채집 완료",
                "gather_search_complete | [채집물 탐색] | IronOre 탐색이 종료되었습니다."), forwarded(2));
    }

    @Test
    public void anEventAlertUsesItsOwnSettingsAndIsForwardedOnlyWithASession() throws Exception {
        prefs().putBoolean("use_per_event_display_sound", true).putBoolean("discord_enabled", true).commit();
        Prefs.setEventUseGlobal(app, "keyword", false);
        Prefs.setEventSize(app, "keyword", 150);
        // 30 seconds is past the bar: the event keeps 10.
        Prefs.setEventDuration(app, "keyword", 30);
        Prefs.setEventSoundEnabled(app, "keyword", true);
        Prefs.setEventSoundType(app, "keyword", "sound7");
        Prefs.setEventVolume(app, "keyword", 60);
        keywordRules(new JSONArray().put(rule("보스", "normal")));
        storeSession();
        capture(normal("Alpha", "보스 출현", 0), LAST);

        assertEquals(Collections.singletonList("keyword | 키워드 알림 | [일반] Alpha: 보스 출현"), forwarded(1));
        TextView title = (TextView) alertWindow().getChildAt(0);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15 * 1.5f, app.getResources().getDisplayMetrics());
        assertEquals(size, title.getTextSize(), 0.01f);
        assertEquals(Collections.singletonList("sound7 0.6"), sounds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(1, alerts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Collections.emptyList(), alerts());

        // Signed out: the alert shows here and nothing goes to the web.
        app.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0).edit().clear().commit();
        capture(normal("Beta", "보스 다시", 0), LAST);
        assertEquals(Collections.singletonList(KEYWORD_TITLE + " | [일반] Beta: 보스 다시"), alerts());
        Thread.sleep(500);
        assertEquals(1, WebStandIn.session(token).notifications.size());
        assertFalse(ShadowToast.showedToast("디스코드 알림 전송 실패: session_invalid"));
    }

    @Test
    public void anEventSwitchedOffHereIsStillForwardedAndOnlyUnexpectedForwardingFailuresAreShown() throws Exception {
        prefs().putBoolean("discord_enabled", true).putBoolean("local_keyword", false).commit();
        storeSession();
        NotificationDispatcher dispatcher = new NotificationDispatcher(app);
        dispatcher.showAlert("keyword", "T", "first");
        assertEquals(Collections.singletonList("keyword | T | first"), forwarded(1));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), alerts());

        // An account without a Discord link is expected; an unavailable server is reported.
        WebStandIn.answerNext(1, 400, "{\"ok\":false,\"message\":\" Discord_Not_Linked\"}");
        dispatcher.showAlert("keyword", "T", "second");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        WebStandIn.failNext(1);
        dispatcher.showAlert("keyword", "T", "third");
        await(() -> ShadowToast.showedToast("디스코드 알림 전송 실패: unavailable"));
        assertEquals(1, WebStandIn.session(token).notifications.size());
    }

    @Test
    public void aSoundThatCannotPlayIsShownOnlyByTheEventsTestButton() {
        prefs().putBoolean("use_per_event_display_sound", true).commit();
        Prefs.setEventUseGlobal(app, "party_invite", false);
        Prefs.setEventSoundEnabled(app, "party_invite", true);
        Prefs.setEventSoundType(app, "party_invite", "custom");
        prefs().putString("event_custom_sound_uri_party_invite", "content://sounds/missing.ogg").commit();

        // In an alert the failure is only logged.
        new NotificationDispatcher(app).showAlert("party_invite", "T", "body");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("T | body"), alerts());
        assertNull(ShadowToast.getLatestToast());

        MainActivity activity = openNotificationPage();
        activity.findViewById(R.id.notifPageDisplayButton).performClick();
        ShadowLooper.idleMainLooper();
        Button test = null;
        LinearLayout box = activity.findViewById(R.id.eventSettingsBox);
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof Button && "테스트".equals(((Button) child).getText().toString())) {
                test = (Button) child;
            }
        }
        assertNotNull(test);
        test.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("알림음 재생 실패: IllegalArgumentException"));
    }
}
