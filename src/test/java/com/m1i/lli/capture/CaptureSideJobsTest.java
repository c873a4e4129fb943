/*
 * The capture's battle records and homework sync as the program joins them, behind the table load
 * and with the web stand-in running (SideJobFixture): a fight of two users is saved, listed,
 * viewed, uploaded, re-uploaded and deleted from the main screen; a fight on a verified map is
 * uploaded once by itself; the quest, mission and purchase packets of the own character change its
 * homework on the server, which the screen then lists, also when the server fails for a while.
 * CaptureService's clock is Robolectric's, so the measured time is set here. Then the rules these
 * rest on: what a delete may remove and where the homework retries stop.
 */
package com.m1i.lli.capture;

import static app.binary.Records.personalData;
import static com.m1i.lli.capture.Replay.character;
import static com.m1i.lli.capture.Replay.concat;
import static com.m1i.lli.capture.Replay.damage;
import static com.m1i.lli.capture.Replay.frame;
import static com.m1i.lli.capture.Replay.skill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;


import app.binary.AppDataUtils;
import app.binary.ConfirmDialogListener;
import app.binary.MobileBattleRule;
import app.binary.Records.Bytes;
import app.binary.RegionConfig;
import app.binary.UiStrings;
import app.event.PostedJob;
import app.overlay.ProfileTag;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.m1i.lli.capture.CaptureService")
public class CaptureSideJobsTest extends SideJobFixture {
    private static final int CRIT = 1;

    private static String statusLine(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textStatusLine)).getText().toString();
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
        fight(() -> service.characterNames.containsKey(BETA) && Replay.totalDamage(service, BETA) == 500L,
                concat(personalData(ALPHA, 0, ACCOUNT, "Alpha"), entering("MAP01", new byte[0]), character(BETA, "Beta")),
                concat(skill(ALPHA, 11), damage(ALPHA, 5001L, 1000L, 0), damage(ALPHA, 5001L, 2000L, CRIT),
                        skill(ALPHA, 12), damage(ALPHA, 5002L, 4000L, 0)),
                concat(skill(BETA, 13), damage(BETA, 5001L, 500L, 0)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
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
        // And from the list's upload button.
        activity.findViewById(R.id.buttonStatusRecords).performClick();
        recordButton(0, UiStrings.lookup("업로드")).performClick();
        await(() -> results("reupload").size() == 2);
        assertTrue(results("reupload").get(1).getBooleanExtra("dps_snapshot_ok", false));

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
        assertTrue(service.homeworkQueue.isEmpty());
    }

    @Test
    public void homeworkRetriesStopAtTheTenthAttempt() throws Exception {
        service.activeCharacterKey.set(ALPHA);
        WebStandIn.stop();
        synchronized (service.homeworkQueueLock) {
            service.homeworkQueue.add(new ProfileTag(9, "[]", "incremental"));
        }
        service.drainPendingTask();
        await(() -> !service.homeworkSending);
        ProfileTag retry = service.homeworkQueue.peekFirst();
        assertEquals(10, retry.concurrency);

        // The tenth retry fails too and is dropped.
        synchronized (service.homeworkQueueLock) {
            service.homeworkQueue.clear();
            service.homeworkSending = true;
        }
        new PostedJob(service, 8, retry).run();
        assertTrue(service.homeworkQueue.isEmpty());
        assertFalse(service.homeworkSending);
    }
}
