/*
 * The web side's jobs, each from its start on the main screen against the web stand-in started
 * in-process: browser sign-in, restart and sign-out, session expiry, the homework list (refresh,
 * character choice, web page), homework deletes, the studio upload, battle record uploads and
 * notification forwarding; then the refusals, blank bodies and retries the callers rest on.
 */
package app.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

/**
 * Drives MainActivity, CaptureService and direct AppServices and AppDataUtils calls against
 * WebStandIn, a server started in-process whose address reaches the app through the lli.baseUrl
 * system property. setUp publishes the default packet table and clears SessionCache and the
 * AppServices session. tearDown stops the server and resets Tables, SnapshotManager and both
 * caches, so each test starts from the same state. Most tests open a session first, then work the
 * screen through clicks, dialogs and the scroll listener. They poll with waitFor, which idles the
 * main looper between checks so results posted back to it can reach the views. WebStandIn's
 * session, forgetSession, failNext and answerNext let a test read or change what the server holds
 * and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSideTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        base = "http://127.0.0.1:" + WebStandIn.start(0);
        System.setProperty("lli.baseUrl", base);
        // The jobs here stand behind the table load, which cannot read the encrypted tables.
        Tables.publish(Tables.table());
        // Both are singletons that outlive a test, so a session from an earlier test could
        // otherwise be restored here.
        SessionCache.INSTANCE.flush();
        AppServices.INSTANCE.clearSession();
    }

    @After
    public void tearDown() {
        WebStandIn.stop();
        System.setProperty("lli.baseUrl", "http://127.0.0.1:9");
        // Undoes setUp's publish by putting the GameDataLoader defaults back.
        Tables.reset();
        SnapshotManager.reset();
        SessionCache.INSTANCE.flush();
        AppServices.INSTANCE.clearSession();
    }

    @Test
    public void signInRestartAndSignOut() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.buttonGoogleLogin).performClick();
        // The click starts an activity rather than loading anything itself; the started intent's
        // data is the sign-in page.
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(base + "/api/app/login/google", page.buildUpon().clearQuery().build().toString());
        assertEquals("com.m1i.lli://login", page.getQueryParameter("redirect_uri"));
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(page.toString()));
        assertTrue(link.find());
        Uri back = Uri.parse(link.group(1));
        // The return link must resolve to MainActivity, or the browser's return would never reach
        // the screen.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, back), 0).activityInfo.name);
        // A return whose state is not the stored one is refused and leaves the stored state.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back.buildUpon().clearQuery()
                .appendQueryParameter("code", back.getQueryParameter("code")).appendQueryParameter("state", "other").build()));
        assertEquals("로그인 상태값이 맞지 않습니다", text(activity, R.id.textStatusLine));
        // The untouched link, whose code and state the earlier refusal left usable.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        waitFor("sign-in", () -> activity.session != null && !activity.accountBusy);
        assertEquals("구글 로그인 완료", text(activity, R.id.textStatusLine));
        assertEquals("Stand-in user · user@standin.example", text(activity, R.id.textAccount));
        assertNotNull(WebStandIn.session(activity.session.sessionToken));

        // A new activity built with no intent data, so its session can only come from what the
        // first sign-in kept.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("restore", () -> restarted.session != null && !restarted.accountBusy);
        assertEquals(activity.session, restarted.session);
        assertEquals("로그아웃", text(restarted, R.id.buttonGoogleLogin));

        // The same button now signs out, as its label shows.
        restarted.findViewById(R.id.buttonGoogleLogin).performClick();
        waitFor("sign-out", () -> restarted.session == null && !restarted.accountBusy);
        assertEquals("구글 로그인 해제 완료", text(restarted, R.id.textStatusLine));
        assertEquals("로그인 필요", text(restarted, R.id.textAccount));
        assertEquals("", storedToken());
    }

    @Test
    public void aSessionTheServerForgotExpiresOnRestart() throws Exception {
        String token = openSession();
        WebStandIn.forgetSession(token);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait keys on the status text because a null session alone would not show that the
        // check has finished.
        waitFor("expiry", () -> "구글 로그인이 만료되었습니다".equals(text(activity, R.id.textStatusLine)));
        assertNull(activity.session);
        assertEquals("로그인 필요", text(activity, R.id.textAccount));
        assertEquals("", storedToken());
    }

    @Test
    public void homeworkListRefreshesPicksACharacterAndOpensTheWebPage() throws Exception {
        String token = openSession();
        WebStandIn.setDocument(token, document(character("a1", "A1", "0a1b", "Alpha", true, false),
                character("a2", "A2", "0A1B", "Alpha"), character("b1", "B1", "0C2D", "Beta", false, false)));
        MainActivity activity = accountTab();
        // The first character is shown first: A1's tasks (true, false) give one remaining and one
        // done.
        assertEquals(Arrays.asList("캐릭터 목록", "A1 · Alpha", "A2 · Alpha", "B1 · Beta", "숙제 항목",
                "남은 숙제 1개 / 완료 1개", "Task 1 · 완료", "Task 2 · 대기"), homework(activity));

        WebStandIn.setDocument(token, document(character("a1", "A1", "0a1b", "Alpha", true, true),
                character("b1", "B1", "0C2D", "Beta", false, false)));
        pull(activity);
        waitFor("refresh", () -> "서버 숙제 데이터 갱신 완료".equals(text(activity, R.id.textStatusLine)));
        // After the refresh A2 is gone, and A1's tasks (true, true) give zero remaining and two
        // done.
        assertEquals(Arrays.asList("캐릭터 목록", "A1 · Alpha", "B1 · Beta", "숙제 항목",
                "남은 숙제 0개 / 완료 2개", "Task 1 · 완료", "Task 2 · 완료"), homework(activity));

        row(activity, "B1 · Beta").performClick();
        // Index 4 is the summary row (heading, A1, B1, tasks heading, summary); B1's (false,
        // false) give two remaining.
        assertEquals("남은 숙제 2개 / 완료 0개", homework(activity).get(4));

        activity.findViewById(R.id.buttonHomeworkWeb).performClick();
        Uri web = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(base + "/me/homework", web.toString());
        // The served page names the session's email and revision 2, the second document set for
        // this token.
        assertTrue(get(web.toString()).contains("tester@standin.example rev 2"));

        // A refresh the server refuses shows no data.
        WebStandIn.forgetSession(token);
        pull(activity);
        waitFor("refused refresh", () -> "서버 숙제 데이터 갱신 실패".equals(text(activity, R.id.textStatusLine)));
        // After the refused refresh, the list's only content starts with the no-data row.
        assertEquals("숙제 데이터 없음", homework(activity).get(0));
    }

    @Test
    public void deletesACharacterThenAnAccount() throws Exception {
        String token = openSession();
        WebStandIn.setDocument(token, document(character("a1", "A1", "0A1B", "Alpha"),
                character("a2", "A2", "0A1B", "Alpha"), character("b1", "B1", "0c2d", "Beta"), character("b2", "B2", "0C2D", "Beta")));
        MainActivity activity = accountTab();

        delete(activity, "A2 · Alpha", 0);
        waitFor("character delete", () -> "숙제 데이터 삭제 완료".equals(text(activity, R.id.textStatusLine)));
        // Only a2 is removed, although a1 has the same account.
        assertEquals(Arrays.asList("a1", "b1", "b2"), keys(WebStandIn.session(token).document));
        assertEquals(Arrays.asList("캐릭터 목록", "A1 · Alpha", "B1 · Beta", "B2 · Beta"), homework(activity).subList(0, 4));

        delete(activity, "B1 · Beta", 1);
        // Index 2 turns into the tasks heading only once a single character row is left (heading,
        // A1, tasks heading).
        waitFor("account delete", () -> homework(activity).size() > 2 && homework(activity).get(2).equals("숙제 항목"));
        // Deleting B1's account also removed b2, whose account code "0C2D" differs from B1's
        // "0c2d" only in letter case.
        assertEquals(Arrays.asList("a1"), keys(WebStandIn.session(token).document));
        assertEquals("숙제 데이터 삭제 완료", text(activity, R.id.textStatusLine));

        // Without a session the server knows, the delete is refused and the list stays.
        WebStandIn.forgetSession(token);
        delete(activity, "A1 · Alpha", 0);
        waitFor("refused delete", () -> text(activity, R.id.textStatusLine).startsWith("숙제 데이터 삭제 실패"));
        assertEquals("숙제 데이터 삭제 실패: session_invalid", text(activity, R.id.textStatusLine));
        assertEquals("A1 · Alpha", homework(activity).get(1));
    }

    @Test
    public void studioUploadReachesTheServerAndAForgottenSessionExpires() throws Exception {
        String token = openSession();
        MainActivity activity = signedIn();
        SnapshotManager.setCharacter(0, "0A1B", "A1");
        LinkedHashMap<String, byte[]> fields = new LinkedHashMap<>();
        // 36 bytes: a count of 2, then two 16-byte slots of int, long and int, (1, 9001, 501) and
        // (2, 9002, 502).
        ByteBuffer slots = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(2);
        slots.putInt(1).putLong(9001L).putInt(501).putInt(2).putLong(9002L).putInt(502);
        fields.put("costumeSlots", slots.array());
        // 21 bytes: a zero byte, the long 77, then twelve zero bytes.
        fields.put("ownership", ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putLong(77L).array());
        SnapshotManager.INSTANCE.buildSnapshot("0A1B", 0, fields);

        studioUpload(activity);
        waitFor("upload", () -> "A1 업로드 완료 · 마이홈 배치 미포함".equals(text(activity, R.id.textStudioResult)));
        JSONObject sent = WebStandIn.session(token).snapshots.get(0);
        assertEquals("A1", sent.getString("characterName"));
        JSONArray items = sent.getJSONObject("sections").getJSONObject("costumeSlots").getJSONArray("items");
        assertEquals(2, items.length());
        // The second slot's long 9002 arrives as the item's instanceId string.
        assertEquals("9002", items.getJSONObject(1).getJSONObject("item").getString("instanceId"));

        WebStandIn.forgetSession(token);
        studioUpload(activity);
        waitFor("refused upload", () -> "로그인이 만료되었습니다. 구글 로그인 후 다시 시도해 주세요.".equals(text(activity, R.id.textStudioResult)));
    }

    @Test
    public void savedBattleRecordReuploadsAndAZeroDamageOneIsRefused() throws Exception {
        String token = openSession();
        MainActivity activity = signedIn();
        File folder = new File(activity.getFilesDir(), "dps_snapshots");
        folder.mkdirs();
        File kept = new File(folder, "dps_2.json");
        Files.write(kept.toPath(), record(123456L).toString().getBytes(StandardCharsets.UTF_8));
        File empty = new File(folder, "dps_1.json");
        Files.write(empty.toPath(), record(0L).toString().getBytes(StandardCharsets.UTF_8));
        // The zero-damage file's time is set a minute before the kept file's, so the two files
        // never share a time.
        empty.setLastModified(kept.lastModified() - 60_000L);
        activity.findViewById(R.id.buttonSettingsRecords).performClick();
        List<View> uploads = new ArrayList<>();
        collect(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "업로드", uploads);
        // Robolectric records the service starts the app asks for without running them, so the
        // test hands this instance each queued start intent itself.
        CaptureService service = Robolectric.buildService(CaptureService.class).create().get();

        uploads.get(0).performClick();
        service.onStartCommand(startedService("com.m1i.lli.action.DPS_SNAPSHOT_REUPLOAD"), 0, 1);
        waitFor("reupload", () -> "저장된 전투 기록을 웹에 업로드했습니다.".equals(text(activity, R.id.textStatusLine)));
        String view = lastResult().getStringExtra("dps_snapshot_url");
        JSONObject held = new JSONObject(get(view));
        assertEquals(token, held.getString("session_token"));
        assertEquals(123456L, held.getJSONObject("snapshot").getLong("TotalDamage"));
        // The two UserRows that record() builds.
        assertEquals(2, held.getJSONObject("snapshot").getJSONArray("UserRows").length());

        uploads.get(1).performClick();
        service.onStartCommand(startedService("com.m1i.lli.action.DPS_SNAPSHOT_REUPLOAD"), 0, 1);
        waitFor("refusal", () -> "저장된 전투 기록을 불러올 수 없습니다.".equals(text(activity, R.id.textStatusLine)));
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(lastResult().getBooleanExtra("dps_snapshot_ok", true));
    }

    @Test
    public void notificationsAreForwardedForASignedInSession() throws Exception {
        String token = openSession();
        MainActivity activity = signedIn();
        activity.findViewById(R.id.switchDiscord).performClick();
        assertEquals("디스코드 알림 켜짐", text(activity, R.id.textStatusLine));
        View notice = activity.findViewById(R.id.buttonTestNotice);
        notice.performClick();
        notice.performClick();
        List<JSONObject> received = WebStandIn.session(token).notifications;
        waitFor("two notifications", () -> received.size() == 2);
        assertEquals("test", received.get(0).getString("event_type"));
        assertEquals("[알림 테스트]", received.get(0).getString("title"));
        assertEquals("설정한 알림 경로로 정상 표시됩니다.", received.get(1).getString("message"));
        assertNotEquals(received.get(0).getString("client_event_id"), received.get(1).getString("client_event_id"));

        // A refusal is reported to the user.
        WebStandIn.forgetSession(token);
        notice.performClick();
        waitFor("reported refusal", () -> "디스코드 알림 전송 실패: session_invalid".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeworkServiceRefusalsBlankBodiesAndTargetsItLacks() throws Exception {
        String token = openSession();
        WebStandIn.setDocument(token, document(character("a1", "A1", "0A1B", "Alpha")));
        String url = base + "/api/app/homework?session_token=" + token;
        WebStandIn.answerNext(1, 200, "");
        // answerNext(1, 200, "") makes only the next reply a blank 200, so the following sync gets
        // the real document.
        assertFalse(AppServices.syncFromServer(url).success);
        assertNull(AppServices.INSTANCE.getHomeworkData());
        assertTrue(AppServices.syncFromServer(url).success);
        // One document was set for this token, so the synced revision is 1.
        assertEquals(1L, AppServices.currentRevision);

        JSONArray delete = new JSONArray().put(AppServices.buildDeleteTarget(character("a1", "A1", "0A1B", "Alpha")));
        WebStandIn.failNext(1);
        SyncResult busy = AppServices.submitSyncRequest(token, delete, "mobile_delete_character", AppServices.cachedRoot);
        assertFalse(busy.ok);
        assertEquals("unavailable", busy.message);
        // A failed submit leaves no cached result for the token.
        assertNull(AppServices.INSTANCE.findCachedResult(token));
        WebStandIn.answerNext(1, 502, "");
        assertEquals("http_502", AppServices.submitSyncRequest(token, delete, "mobile_delete_character", AppServices.cachedRoot).message);

        JSONArray lacking = new JSONArray().put(AppServices.buildDeleteTarget(character("zz", "Z", "0A1B", "Alpha")));
        SyncResult missing = AppServices.submitSyncRequest(token, lacking, "mobile_delete_character", AppServices.cachedRoot);
        // Target "zz" is not in the server's document, so the reply asks for a full sync and the
        // document keeps its one character.
        assertTrue(missing.needFullSync);
        assertEquals(1, keys(WebStandIn.session(token).document).size());

        // A refused token is kept, and later requests with it end without asking the server.
        WebStandIn.forgetSession(token);
        SyncResult refused = AppServices.INSTANCE.syncChanges(token, new JSONObject(), new JSONArray(), false);
        assertTrue(refused.skipped);
        assertEquals("session_invalid", refused.message);
        // The next request to the server is armed to fail, so only a result that never asked the
        // server can be the very same object checked by assertSame.
        WebStandIn.failNext(1);
        assertSame(refused, new DeleteAccountTask(token, "0A1B", "Alpha").invoke());
    }

    @Test
    public void battleUploadRetriesTwo503sAndRefusesTheRest() throws Exception {
        String token = openSession();
        WebStandIn.failNext(2);
        long start = System.currentTimeMillis();
        MobileBattleUploadResult retried = AppDataUtils.submitBattleUpload(token, record(5000L), "mobile_saved", "", new JSONObject(), new JSONObject());
        // Two failures wait the first two pauses of retryDelaysMs (2 s and 6 s) before the third try.
        assertTrue(System.currentTimeMillis() - start >= 8_000L);
        assertTrue(retried.ok);
        assertNotNull(WebStandIn.upload(retried.uploadKey));

        // record(0L) gives zero total damage and zero for both users.
        assertEquals("snapshot_zero_damage", AppDataUtils.submitBattleUpload(token, record(0L), "mobile_saved", "", new JSONObject(), new JSONObject()).errorMessage);
        WebStandIn.answerNext(1, 200, "");
        assertEquals("invalid_response", AppDataUtils.submitBattleUpload(token, record(5000L), "mobile_saved", "", new JSONObject(), new JSONObject()).errorMessage);
        WebStandIn.forgetSession(token);
        // The message joins the HTTP status and the server's error code.
        assertEquals("http_401:session_invalid", AppDataUtils.submitBattleUpload(token, record(5000L), "mobile_saved", "", new JSONObject(), new JSONObject()).errorMessage);
    }

    // ---- Fixture ----

    // Opens a session at the server and stores it as a finished sign-in does.
    private static String openSession() throws JSONException {
        String token = WebStandIn.openSession("Tester", "tester@standin.example");
        // Later screens restore from this stored session, and storedToken reads its token back.
        AppDataUtils.saveSession(RuntimeEnvironment.getApplication(), new SessionInfo(token, "Tester", "tester@standin.example", 1L));
        return token;
    }

    // Starts the screen with the stored session and waits until it is restored.
    private static MainActivity signedIn() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A restore is done once a session exists and the account work is no longer busy.
        waitFor("restore", () -> activity.session != null && !activity.accountBusy);
        return activity;
    }

    // Signed in, on the account tab, with the homework loaded.
    private static MainActivity accountTab() throws InterruptedException {
        MainActivity activity = signedIn();
        activity.findViewById(R.id.tabAccount).performClick();
        // The list is loaded once the refresh flag is off and the tasks heading is shown.
        waitFor("homework", () -> !activity.homeworkRefreshing && homework(activity).contains("숙제 항목"));
        return activity;
    }

    private static String storedToken() {
        // "" is also the default, so it means either a blank token or no token at all.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mobilay_app_session", 0).getString("session_token", "");
    }

    /**
     * Each done flag becomes task "Task n" with that flag: (true, false) gives Task 1 done and
     * Task 2 not done. No flags gives an empty task array.
     */
    private static JSONObject character(String key, String name, String account, String server, boolean... done) throws JSONException {
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < done.length; i++) {
            tasks.put(new JSONObject().put("name", "Task " + (i + 1)).put("done", done[i]));
        }
        return new JSONObject().put("characterKey", key).put("name", name).put("accountCodeHex", account)
                .put("serverName", server).put("tasks", tasks);
    }

    private static JSONObject document(JSONObject... characters) throws JSONException {
        return new JSONObject().put("characters", new JSONArray(Arrays.asList(characters)));
    }

    private static List<String> keys(JSONObject document) {
        List<String> keys = new ArrayList<>();
        // A document without a characters array gives an empty list.
        JSONArray characters = document.optJSONArray("characters");
        for (int i = 0; characters != null && i < characters.length(); i++) {
            keys.add(characters.optJSONObject(i).optString("characterKey"));
        }
        return keys;
    }

    // A saved battle record with two players, as BattleRecordTask and DeferredTask read it.
    private static JSONObject record(long damage) throws JSONException {
        // Integer division splits the damage: 123456 gives 82304 and 41152; 5000 gives 3333 and
        // 1666, one short of the total.
        JSONArray users = new JSONArray()
                .put(new JSONObject().put("UserId", 11L).put("UserName", "Me").put("TotalDamage", damage * 2 / 3).put("Dps", 900L))
                .put(new JSONObject().put("UserId", 12L).put("UserName", "Mate").put("TotalDamage", damage / 3).put("Dps", 450L));
        return new JSONObject().put("Name", "Boss").put("SavedMap", "Field").put("SavedDps", 1350L).put("TotalDamage", damage)
                .put("BattleSeconds", 91.5).put("UserRows", users).put("UploaderUserId", 11L).put("UploaderUserName", "Me");
    }

    // Pulls the account tab down past the threshold and lets go, through the scroll view's listener.
    private static void pull(MainActivity activity) {
        View scroll = activity.findViewById(R.id.mainScroll);
        View.OnTouchListener listener = shadowOf(scroll).getOnTouchListener();
        // The move ends 76 dp, converted by the activity, below the touch-down point at y 40.
        float far = 40.0f + activity.dpToPx(76);
        // Arguments are down time, event time, action, x, y and meta state; the events follow 10
        // ms apart.
        listener.onTouch(scroll, MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10.0f, 40.0f, 0));
        listener.onTouch(scroll, MotionEvent.obtain(0L, 10L, MotionEvent.ACTION_MOVE, 10.0f, far, 0));
        listener.onTouch(scroll, MotionEvent.obtain(0L, 20L, MotionEvent.ACTION_UP, 10.0f, far, 0));
    }

    // Long-presses a character row, picks menu entry which (0 character, 1 account) and confirms.
    private static void delete(MainActivity activity, String row, int which) {
        row(activity, row).performLongClick();
        // The item click opens the confirm dialog, which idling lets appear as the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
        // The positive button confirms the delete; idling runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Presses the studio upload button and confirms the dialog.
    private static void studioUpload(MainActivity activity) {
        activity.findViewById(R.id.buttonStudioUpload).performClick();
        // The dialog the upload button just opened.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The next service intent the app started with the action, skipping the others.
    private static Intent startedService(String action) {
        // Takes queued started services one by one until one has the action. The null check makes
        // an empty queue fail instead of looping forever.
        while (true) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no " + action, intent);
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
    }

    // The latest battle record result the service broadcast.
    private static Intent lastResult() {
        // Stays null when no result broadcast was sent.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.m1i.lli.action.DPS_SNAPSHOT_RESULT".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> homework(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup box = activity.findViewById(R.id.homeworkList);
        // Every direct child of the list is read as a TextView; any other child type fails the
        // cast.
        for (int i = 0; i < box.getChildCount(); i++) {
            texts.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static View row(MainActivity activity, String text) {
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.homeworkList), text, rows);
        // The first match in collect's order; no match throws.
        return rows.get(0);
    }

    private static void collect(View view, String text, List<View> found) {
        // Depth first, a view before its children and children in order, so the found list is in
        // display-tree order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // An error status fails here with its code instead of an exception from reading the body.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Runs the main looper until done holds, for at most 15 s.
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000L;
        // Idles once before the first check so work already posted runs; a condition already true
        // returns without sleeping.
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            // Fails with the step's name once 15 s have passed without the condition holding.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50L);
            ShadowLooper.idleMainLooper();
        }
    }
}
