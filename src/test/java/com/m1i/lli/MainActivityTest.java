/*
 * The main screen as the program joins it: its start (the encrypted tables cannot be read here, so
 * the table load fails by design and the controls it gates stay off), the six tabs, the live DPS
 * panel and skill table filled by a DPS broadcast made here, the target choice, the theme toggle,
 * section collapse and scroll to top; then the rules these rest on: the skill order, the
 * percentages and the broadcast's fallbacks for malformed lists. Jobs behind the load publish the
 * packet table first (Tables), as a successful load would.
 */
package com.m1i.lli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.binary.GameDataLoader;
import app.binary.ItemComparator;
import app.binary.MainTab;
import app.binary.SkillRow;
import app.binary.StatColumn;
import app.binary.Tables;
import app.binary.UiStrings;
import app.event.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] TABS = {
            R.id.tabStatus, R.id.tabCombat, R.id.tabBuff, R.id.tabAccount, R.id.tabNotification, R.id.tabSettings};
    private static final int[] PAGES = {
            R.id.pageStatus, R.id.pageCombat, R.id.pageBuff, R.id.pageAccount, R.id.pageNotification, R.id.pageSettings};

    @After
    public void tearDown() {
        Tables.reset();
        UiStrings.resources = null;
        GameDataLoader.appContext = null;
    }

    // The screen started after a successful table load.
    private static ActivityController<MainActivity> loadedScreen() throws JSONException {
        Tables.publish(Tables.table());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent nextServiceIntent(MainActivity activity) {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    // A DPS broadcast as the capture service sends it: capture running, 90000 damage in 45 s, two
    // users (the own character and an ally), two monsters (one sent without its name), three
    // skills and one buff.
    private static Intent dpsBroadcast() {
        return new Intent("com.m1i.lli.action.DPS")
                .putExtra("active", true)
                .putExtra("dps_total_damage", 90000L)
                .putExtra("dps_elapsed_ms", 45000L)
                .putExtra("dps_hit_count", 200L)
                .putExtra("dps_crit_count", 50L)
                .putExtra("dps_add_count", 30L)
                .putExtra("dps_power_count", 20L)
                .putExtra("dps_fast_count", 10L)
                .putExtra("user_targets_json", "[{\"targetId\":42,\"name\":\"Ally\",\"bucketDps\":800,\"totalDamage\":30000},"
                        + "{\"targetId\":7,\"name\":\"Me\",\"bucketDps\":1200,\"totalDamage\":60000,\"isSelf\":1}]")
                .putExtra("monster_targets_json", "[{\"targetId\":900,\"name\":\"Boss\",\"bucketDps\":1500,\"totalDamage\":70000},"
                        + "{\"targetId\":901,\"bucketDps\":500,\"totalDamage\":20000}]")
                .putExtra("skill_stats_json", "["
                        + "{\"skillName\":\"Blade\",\"totalDamage\":20000,\"hitCount\":100,\"critCount\":50,\"addCount\":5,"
                        + "\"powerCount\":30,\"fastCount\":0,\"minDamage\":100,\"maxDamage\":400},"
                        + "{\"skillName\":\"arrow\",\"totalDamage\":60000,\"hitCount\":100,\"critCount\":10,\"addCount\":40,"
                        + "\"powerCount\":20,\"fastCount\":25,\"minDamage\":300,\"maxDamage\":900},"
                        + "{\"skillName\":\"Comet\",\"isDot\":1,\"totalDamage\":10000,\"hitCount\":20,\"critCount\":2,"
                        + "\"addCount\":10,\"powerCount\":0,\"fastCount\":4,\"minDamage\":200,\"maxDamage\":700}]")
                .putExtra("buff_stats_json", "[{\"buffId\":11,\"name\":\"Haste\",\"remainingText\":\"12s\",\"isActive\":1}]")
                .putExtra("self_server", "Server 1")
                .putExtra("self_name", "Me")
                .putExtra("self_map", "Field")
                .putExtra("self_session", "");
    }

    // The skill table's rows, each as its cell texts.
    private static List<List<String>> skillTable(MainActivity activity) {
        LinearLayout table = activity.findViewById(R.id.skillTable);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View line = table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            if (line instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) line).getChildCount(); j++) {
                    cells.add(((TextView) ((LinearLayout) line).getChildAt(j)).getText().toString());
                }
            } else {
                cells.add(((TextView) line).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    private static List<String> skillOrder(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (List<String> row : skillTable(activity)) {
            names.add(row.get(0));
        }
        return names;
    }

    @Test
    public void startShowsTheFailedTableLoadAndKeepsItsControlsOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Texts from the string resources, in the layout and through UiStrings.
        assertEquals("전투 통계", text(root, R.id.tabCombat));
        Set<String> shown = new LinkedHashSet<>();
        for (int i = 0; i < 300 && activity.loadingOverlay != null; i++) {
            shown.add(text(root, R.id.textLoading));
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown.add(text(root, R.id.textStatusLine));
        }

        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("코드 불러오는 중... (1/5)",
                "코드 불러오는 중... (2/5)", "코드 불러오는 중... (3/5)", "코드 불러오는 중... (4/5)",
                "코드와 설정을 다시 불러오는 중입니다. (4/5)")));
        assertEquals("서버 점검 중으로 이용할 수 없습니다", text(root, R.id.textStatusLine));
        assertNull(root.findViewById(R.id.loadingOverlay));
        assertFalse(activity.codeLoading || activity.codeLoaded);
        for (int id : new int[]{R.id.buttonCapture, R.id.buttonStats, R.id.buttonPartyShare, R.id.buttonMinimapSettings}) {
            assertFalse(root.findViewById(id).isEnabled());
        }
        // A tap on capture without the tables is turned away by its listener as well; the update
        // check has ended without a prompt.
        root.findViewById(R.id.buttonCapture).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(nextServiceIntent(activity));
    }

    @Test
    public void tabButtonsShowOnePageEach() throws Exception {
        MainActivity activity = loadedScreen().get();
        for (int i = TABS.length - 1; i >= 0; i--) {
            activity.findViewById(TABS[i]).performClick();
            assertEquals(MainTab.values()[i], activity.currentTab);
            for (int j = 0; j < TABS.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(PAGES[j]).getVisibility());
                assertEquals(i == j, activity.findViewById(TABS[j]).isSelected());
            }
        }
        // The account tab, opened before signing in, asks for the sign-in instead of homework.
        assertEquals("로그인 필요", text(activity.findViewById(R.id.pageAccount), R.id.textAccount));
        LinearLayout homework = activity.findViewById(R.id.homeworkList);
        assertEquals("숙제도우미는 로그인 후 이용할 수 있습니다.", ((TextView) homework.getChildAt(0)).getText().toString());
        assertTrue(((LinearLayout) activity.findViewById(R.id.localEventList)).getChildCount() > 0);
    }

    @Test
    public void dpsBroadcastFillsThePanelAndTheSkillTable() throws Exception {
        MainActivity activity = loadedScreen().get();
        View root = activity.getWindow().getDecorView();
        activity.sendBroadcast(dpsBroadcast());
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("2000", "2000", "9.0만", "90000", "00:45", "25.0%", "15.0%", "10.0%", "5.0%"),
                Arrays.asList(text(root, R.id.textDps), text(root, R.id.textDpsExact), text(root, R.id.textTotal),
                        text(root, R.id.textTotalExact), text(root, R.id.textElapsed), text(root, R.id.textCritRate),
                        text(root, R.id.textAddRate), text(root, R.id.textPowerRate), text(root, R.id.textFastRate)));
        assertEquals(250, activity.critRateBar.getProgress());
        assertEquals("Server 1", text(root, R.id.textSelfServer));
        assertEquals("-", text(root, R.id.textSelfSession));
        assertEquals("캡처 진행중", text(root, R.id.textCaptureState));
        // Users by damage, the own character chosen; the running service is told whose damage to show.
        assertEquals(Arrays.asList("Me (7) / DPS:1200 / TOTAL:60000", "Ally (42) / DPS:800 / TOTAL:30000"),
                activity.userTargetLabels);
        assertEquals(Arrays.asList("Boss (900) / DPS:1500 / TOTAL:70000", "ID:901 (901) / DPS:500 / TOTAL:20000"),
                activity.monsterTargetLabels);
        assertEquals(2, activity.monsterTargetAdapter.getCount());
        assertEquals("Haste / 12s", text(root, R.id.textBuffStats));
        Intent told = nextServiceIntent(activity);
        assertEquals("com.m1i.lli.action.USER_TARGET_SET", told.getAction());
        assertEquals(7L, told.getLongExtra("user_target_id", -1L));

        // Default order: contribution, lowest first; the DoT row shows no rates.
        assertEquals(Arrays.asList(
                Arrays.asList("Comet (도트)", "11.1%", "-", "-", "-", "-"),
                Arrays.asList("Blade", "22.2%", "50.0%", "5.0%", "30.0%", "0.0%"),
                Arrays.asList("arrow", "66.7%", "10.0%", "40.0%", "20.0%", "25.0%")), skillTable(activity));
        Object[][] orders = {
                {R.id.columnSkillName, "arrow", "Blade", "Comet (도트)"},
                {R.id.columnCrit, "arrow", "Comet (도트)", "Blade"},
                {R.id.columnAdd, "Blade", "arrow", "Comet (도트)"},
                {R.id.columnPower, "Comet (도트)", "arrow", "Blade"},
                {R.id.columnFast, "Blade", "Comet (도트)", "arrow"},
                {R.id.columnContribution, "Comet (도트)", "Blade", "arrow"}};
        for (Object[] order : orders) {
            activity.findViewById((Integer) order[0]).performClick();
            assertEquals(Arrays.asList(order).subList(1, 4), skillOrder(activity));
        }

        ((LinearLayout) activity.findViewById(R.id.skillTable)).getChildAt(2).performClick();
        AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("스킬명: arrow\n기여도: 66.7%\n총데미지: 60000\nDPS: 1333\n타수: 100\n치명타: 10.0%\n추가타: 40.0%\n"
                + "강타: 20.0%\n연타: 25.0%\n최소데미지: 300\n최대데미지: 900\n평균데미지: 600.0",
                shadowOf(detail).getMessage().toString());

        // Choosing the ally in the spinner moves the panel to the ally's damage.
        activity.userTargetSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        told = nextServiceIntent(activity);
        assertEquals("com.m1i.lli.action.USER_TARGET_SET", told.getAction());
        assertEquals(42L, told.getLongExtra("user_target_id", -1L));
        // The next broadcast keeps that choice and, as nothing changed, tells the service nothing.
        activity.sendBroadcast(dpsBroadcast());
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.userTargetSpinner.getSelectedItemPosition());
        assertEquals(42L, activity.selectedTargetId);
        assertNull(nextServiceIntent(activity));
    }

    @Test
    public void themeButtonRebuildsTheScreenInTheOtherTheme() throws Exception {
        ActivityController<MainActivity> controller = loadedScreen();
        MainActivity dark = controller.get();
        assertEquals(0xFFE8EAED, dark.getColor(R.color.lay_text));
        dark.findViewById(R.id.buttonTheme).performClick();
        ShadowLooper.idleMainLooper();

        MainActivity light = controller.get();
        assertNotSame(dark, light);
        assertEquals(0xFF202124, light.getColor(R.color.lay_text));
        assertEquals(1, ThemeManager.nightMode);
        // Capture is not running, so the service is not told of the change.
        assertNull(nextServiceIntent(light));
    }

    @Test
    public void sectionHeadersCollapseAndTabsScrollToTheTop() throws Exception {
        MainActivity activity = loadedScreen().get();
        View skills = activity.findViewById(R.id.skillSection);
        View buffStats = activity.findViewById(R.id.buffStatsSection);
        activity.findViewById(R.id.headerSkillStats).performClick();
        activity.findViewById(R.id.headerBuffStats).performClick();
        assertEquals(View.GONE, skills.getVisibility());
        assertEquals(View.GONE, buffStats.getVisibility());
        assertEquals("스킬 통계 · 펼치기", text(activity.getWindow().getDecorView(), R.id.headerSkillStats));
        activity.findViewById(R.id.headerSkillStats).performClick();
        assertEquals(View.VISIBLE, skills.getVisibility());
        assertEquals(View.GONE, buffStats.getVisibility());
        assertEquals("스킬 통계 · 접기", text(activity.getWindow().getDecorView(), R.id.headerSkillStats));

        activity.findViewById(R.id.tabNotification).performClick();
        ShadowLooper.idleMainLooper();
        activity.mainScrollView.scrollTo(0, 200);
        assertEquals(200, activity.mainScrollView.getScrollY());
        activity.findViewById(R.id.tabSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.mainScrollView.getScrollY());
    }

    @Test
    public void percentagesOfNothingAreZeroAndShowOneDecimal() {
        assertEquals(0.0d, MainActivity.ratioPercent(5L, 0L), 0.0d);
        assertEquals(0.0d, MainActivity.ratioPercent(5L, -3L), 0.0d);
        assertEquals("66.7%", MainActivity.formatPercent(MainActivity.ratioPercent(2L, 3L)));
        assertEquals(667, MainActivity.toTenths(MainActivity.ratioPercent(2L, 3L)));
    }

    @Test
    public void skillOrderFallsBackToDamageWhenTheColumnTies() throws Exception {
        MainActivity activity = loadedScreen().get();
        SkillRow small = new SkillRow("b", false, 100L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        SkillRow big = new SkillRow("a", false, 300L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        SkillRow same = new SkillRow("c", false, 300L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        // Without total damage every share is 0, so damage decides, highest first; equal damage
        // leaves the rows as they came.
        activity.sortKey = StatColumn.CONTRIBUTION;
        ItemComparator order = new ItemComparator(activity, 0L, 0);
        List<SkillRow> rows = new ArrayList<>(Arrays.asList(small, big, same));
        rows.sort(order);
        assertEquals(Arrays.asList(big, same, small), rows);
        assertEquals(0, order.compare(same, big));
    }

    @Test
    public void malformedListsInADpsBroadcastFallBackToEmpty() throws Exception {
        MainActivity activity = loadedScreen().get();
        activity.sendBroadcast(dpsBroadcast());
        ShadowLooper.idleMainLooper();
        nextServiceIntent(activity); // the own character, told to the service
        activity.sendBroadcast(new Intent("com.m1i.lli.action.DPS")
                .putExtra("user_targets_json", "[{\"targetId\":7,\"name\":\"Me\"},")
                .putExtra("monster_targets_json", "[5, {\"targetId\":900}]")
                .putExtra("skill_stats_json", "[{\"skillName\":\"arrow\",\"totalDamage\":5} {}]")
                .putExtra("buff_stats_json", "{\"buffId\":1}"));
        ShadowLooper.idleMainLooper();

        // Unreadable users leave the placeholder, items that are no objects are skipped, and an
        // unreadable skill or buff list clears the rows of the last broadcast.
        assertEquals(Collections.singletonList("-"), activity.userTargetLabels);
        assertEquals(Collections.singletonList(0L), activity.userTargetIds);
        assertEquals(Collections.singletonList("ID:900 (900) / DPS:0 / TOTAL:0"), activity.monsterTargetLabels);
        assertEquals(Collections.singletonList(Collections.singletonList("-")), skillTable(activity));
        assertEquals("-", text(activity.getWindow().getDecorView(), R.id.textBuffStats));
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.textDps));
        assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.textElapsed));
        // Capture is no longer reported running, so the fallback target is not sent to the service.
        assertNull(nextServiceIntent(activity));
    }
}
