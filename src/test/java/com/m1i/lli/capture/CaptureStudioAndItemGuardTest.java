/*
 * The studio snapshot and the item guard as the program joins them, behind the table load and
 * with the web stand-in running (SideJobFixture): the personal data, entering-channel and studio
 * section packets give the snapshot the studio upload sends from the main screen, a resident list
 * naming the own account adds the home layout, and a watched character's food and potions during
 * a fight reach the notification path while an unwatched one's do not; then the rule that a
 * fight raises one warning.
 */
package com.m1i.lli.capture;

import static app.binary.Records.personalData;
import static com.m1i.lli.capture.Replay.character;
import static com.m1i.lli.capture.Replay.concat;
import static com.m1i.lli.capture.Replay.damage;
import static com.m1i.lli.capture.Replay.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import app.binary.Records.Bytes;
import app.binary.RegionConfig;
import app.binary.SnapshotManager;
import app.binary.Tables;
import app.binary.UiStrings;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.m1i.lli.capture.CaptureService")
public class CaptureStudioAndItemGuardTest extends SideJobFixture {
    private static final byte[] WATCHED = {0x19, 0x19, 0x42, 0x1B};
    private static final long FOOD_BUFF = 787846445L;
    private static final long POTION_BUFF = 408227813L;

    private static byte[] buff(long actor, long buffId) {
        return frame(Tables.BUFF_ADD, new Bytes().i64(actor).i64(buffId).i32(1).i32(60000).bytes());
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
        fight(() -> Replay.totalDamage(service, ALPHA) == 150L, personalData(ALPHA, 0, account, "Alpha"),
                concat(damage(ALPHA, 5001L, 100L, 0), buff(ALPHA, FOOD_BUFF), damage(ALPHA, 5001L, 50L, 0)));
        command("com.m1i.lli.action.STOP");
        command("com.m1i.lli.action.STATS_RESET");
        fight(() -> Replay.totalDamage(service, ALPHA) == 250L,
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
        fight(() -> Replay.totalDamage(service, ALPHA) == 150L, personalData(ALPHA, 0, WATCHED, "Alpha"),
                concat(damage(ALPHA, 5001L, 100L, 0), character(BETA, "Beta"), buff(ALPHA, FOOD_BUFF),
                        damage(ALPHA, 5001L, 50L, 0)));
        assertEquals(Collections.singletonList(UiStrings.lookup("전투 중 다른 플레이어 유입")), alerts(1));
    }
}
