/*
 * The stats and buff overlay windows, behind the table load (Tables): the main screen's buttons
 * send their actions to a CaptureService, whose capture reads a replay file made here (Replay, in
 * the format of CaptureService's header) of framed packets in TCP segments from a game server, and
 * OverlayTask shows the windows under Robolectric's WindowManager. Each window is also drawn once
 * to a PNG under target/. Then the buff timer rules: BuffTracker's timers and BuffLog's report.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.binary.AppDataUtils;
import app.binary.BuffConfig;
import app.binary.BuffLog;
import app.binary.RawEvent;
import app.binary.Records.Bytes;
import app.binary.Tables;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.Replay;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class OverlaysTest {
    private static final long ALICE = 1001L;
    private static final long BOB = 1002L;
    private static final long MONSTER = 5001L;
    private static final long ALPHA = 7001L;
    private static final long BETA = 7002L;
    private static final long OTHER = 7003L;

    private Application app;
    private MainActivity activity;
    private CaptureService service;

    // The program behind the table load: the main screen, with drawing over apps and the VPN
    // allowed, and the capture service it sends its actions to. The minimap window (not one of
    // these) has its auto-start setting off.
    private void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("laymini_overlay", 0).edit().putBoolean("minimap_auto_start", false).apply();
        Tables.publish(Tables.table());
        ShadowSettings.setCanDrawOverlays(true);
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(CaptureService.class).create().get();
        deliver();
    }

    @After
    public void tearDown() {
        if (service == null) {
            return;
        }
        if (service.running.get()) {
            service.onStartCommand(new Intent("com.m1i.lli.action.STOP"), 0, 1);
        }
        service.onDestroy();
        System.clearProperty("lli.replay");
        Tables.reset();
    }

    @Test
    public void statsOverlayShowsTheFightAndItsButtonsRunTheMeasurement() throws Exception {
        start();
        click(R.id.buttonDpsOverlay);
        assertEquals("com.m1i.lli.action.OVERLAY_TOGGLE", deliver().get(0));
        View window = service.headerView2;
        assertNotNull(window);
        assertTrue(window.isAttachedToWindow());
        service.closeButton2.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.captureActive.get());
        assertEquals("통계 중지", service.closeButton2.getText().toString());

        // Alice's critical hit and Bob's hit, Bob's segment sent twice (a retransmission counts
        // once); later Alice's additional hit and Bob's damage over time. The capture starts
        // only this window (the buff window's auto-start setting off).
        AppDataUtils.getBuffPreferences(app).edit().putBoolean("buff_overlay_auto_start", false).apply();
        Replay replay = new Replay(0xCB007107, 11000, 50000, false);
        replay.received(500, Replay.damage(ALICE, MONSTER, 12000L, 1))
                .received(0, Replay.damage(BOB, MONSTER, 8000L, 0)).resend(0)
                .received(2000, Replay.damage(ALICE, MONSTER, 30000L, 2))
                .received(0, Replay.damage(BOB, MONSTER, 5000L, 16));
        startCapture(replay);
        await(() -> "20,000".equals(text(service.totalValueText)));
        assertEquals("50.0%", text(service.statsCritText));
        // Damage over time counts in the damage but not among the hits.
        await(() -> "55,000".equals(text(service.totalValueText)));
        assertEquals("33.3%", text(service.statsCritText));
        assertEquals("33.3%", text(service.statsAddText));
        assertEquals("0.0%", text(service.powerValueText));
        assertEquals("ID:" + MONSTER, text(service.monsterNameText));

        service.closeButton2.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(service.captureActive.get());
        assertEquals("통계 시작", service.closeButton2.getText().toString());
        long elapsed = lastDps().getLongExtra("dps_elapsed_ms", 0L);
        assertTrue(elapsed >= 2000L && elapsed < 15000L);
        idle(1000);
        assertEquals(String.format(Locale.US, "%,d", 55000L * 1000L / elapsed), text(service.statsDpsText));
        assertEquals(String.format(Locale.US, "0:%02d", elapsed / 1000L), text(service.statsTimeText));
        draw(window, "overlay_stats.png");

        // Compact mode and 40% opacity from the DPS overlay settings.
        click(R.id.buttonDpsSettings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View settings = dialog.findViewById(android.R.id.custom);
        ((Switch) find(settings, Switch.class, 1)).setChecked(true);
        ((SeekBar) find(settings, SeekBar.class, 0)).setProgress(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(deliver().containsAll(List.of("com.m1i.lli.action.OVERLAY_MODE_TOGGLE",
                "com.m1i.lli.action.OVERLAY_VISIBILITY_SET")));
        idle(1000);
        assertEquals(View.VISIBLE, service.barContainer.getVisibility());
        assertEquals(View.GONE, service.addRowView.getVisibility());
        assertEquals("55,000", text(service.compactTotalText));
        assertEquals(text(service.statsDpsText), text(service.compactDpsText));
        // The window's background colour is #E6 opaque; 40% of it is left.
        assertEquals(0xE6 * Math.round(40 * 255 / 100F) / 256, window.getBackground().getAlpha());

        // Reset empties the figures; the bottom actions hide 10 s after the last touch.
        service.headerView2.findViewById(R.id.overlayBtnReset).performClick();
        idle(1000);
        assertEquals("0", text(service.compactTotalText));
        assertEquals(View.VISIBLE, service.closeView.getVisibility());
        idle(8500);
        assertEquals(View.VISIBLE, service.closeView.getVisibility());
        idle(1000);
        assertEquals(View.GONE, service.closeView.getVisibility());
    }

    @Test
    public void buffWindowShowsRegisteredBuffTimes() throws Exception {
        start();
        ArrayList<BuffConfig> items = new ArrayList<>();
        items.add(buff(ALPHA, "Alpha"));
        items.add(buff(BETA, "Beta"));
        AppDataUtils.saveBuffItems(activity, items);
        applyBuffSettings(0);

        // Alpha gained for 20 s (with a truncated copy the reader skips), refreshed for 40 s,
        // then expired; the unregistered buff lasts.
        Replay replay = new Replay(0xCB007107, 11000, 50000, false);
        replay.received(300, Tables.BUFF_ADD, buffBody(ALICE, ALPHA, 2, 20000))
                .received(0, Tables.BUFF_ADD, Arrays.copyOf(buffBody(ALICE, BETA, 1, 20000), 20))
                .received(0, Tables.BUFF_ADD, buffBody(ALICE, OTHER, 1, 30000))
                .received(3000, Tables.BUFF_REFRESH, buffBody(ALICE, ALPHA, 3, 40000))
                .received(3000, Tables.BUFF_EXPIRE, expireBody(ALICE, ALPHA));
        long start = System.currentTimeMillis();
        startCapture(replay);
        assertEquals(View.VISIBLE, service.buffTitleBar.getVisibility());
        await(() -> cards().size() == 1 && cards().get(0).startsWith("Alpha x2"));
        assertRemaining(cards().get(0), 20.0, start + 300L);
        assertEquals("활성 1", text(service.summaryText));
        // The buff monitor's rows: Alpha registered, the other buff not.
        await(() -> text(activity.findViewById(R.id.textBuffSummary)).endsWith("등록 1개"));
        LinearLayout rows = activity.findViewById(R.id.buffList);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            String row = text((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(0));
            assertTrue(row, row.endsWith(row.startsWith(OTHER + " ") ? " · 미등록" : " · 등록됨"));
        }

        applyBuffSettings(1);
        await(() -> cards().size() == 2);
        assertTrue(cards().get(1).startsWith(OTHER + " x1"));
        assertRemaining(cards().get(1), 30.0, start + 300L);
        draw(service.buffRoot, "overlay_buff.png");

        await(() -> cards().get(0).startsWith("Alpha x3"));
        assertRemaining(cards().get(0), 40.0, start + 3300L);
        await(() -> cards().size() == 1);
        assertTrue(cards().get(0).startsWith(OTHER + " x1"));
        applyBuffSettings(0);
        await(() -> cards().equals(List.of("-")));
        assertEquals("활성 0", text(service.summaryText));
        idle(10000);
        assertEquals(View.GONE, service.buffTitleBar.getVisibility());
    }

    @Test
    public void draggedAndScaledStatsWindowKeepsItsPlace() throws Exception {
        start();
        click(R.id.buttonDpsOverlay);
        deliver();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.headerView2.getLayoutParams();
        int x = params.x;
        int y = params.y;
        int width = params.width;
        touch(service.addRowView, 100, 100, 250, 400);
        touch(service.headerView2.findViewById(R.id.overlayResizeHandle), 500, 500, 560, 500);
        SharedPreferences prefs = service.getSharedPreferences("laymini_overlay", 0);
        assertEquals(x + 150, prefs.getInt("overlay_x", -1));
        assertEquals(y + 300, prefs.getInt("overlay_y", -1));
        assertEquals(width + 60, prefs.getInt("overlay_width", -1));

        // Scaled far below its smallest width, the window stops at 140 dp.
        touch(service.headerView2.findViewById(R.id.overlayResizeHandle), 800, 500, -2000, 500);
        assertEquals(service.dpToPx(140), prefs.getInt("overlay_width", -1));

        click(R.id.buttonDpsOverlay);
        deliver();
        assertNull(service.headerView2);
        click(R.id.buttonDpsOverlay);
        deliver();
        params = (WindowManager.LayoutParams) service.headerView2.getLayoutParams();
        assertEquals(x + 150, params.x);
        assertEquals(y + 300, params.y);
        assertEquals(service.dpToPx(140), params.width);
    }

    @Test
    public void awakeningTimersRunOnThenCoolDownThenLapse() {
        BuffTracker tracker = new BuffTracker();
        long awakening = BuffTracker.KNOWN_BUFF_IDS[0];
        ChapterStats row = new ChapterStats(0L);
        row.firstSeenMs = 1000L;
        row.minMs = 1000L;
        row.maxMs = 11000L;
        row.startMs = 31000L;
        row.dropCount = 30000L;
        tracker.entries.put(awakening, row);
        CacheDecision on = tracker.pickAction(4000L);
        assertEquals(3, on.kind);
        assertEquals(7000L, on.delayMs);
        assertEquals(10000L, on.intervalMs);

        // The expiry (lastSeenMs holds the buff id) starts the cooldown until startMs.
        row.maxMs = 6000L;
        row.lastSeenMs = awakening;
        CacheDecision off = tracker.resolve(awakening, 7000L);
        assertEquals(2, off.kind);
        assertEquals(24000L, off.delayMs);

        // Without a cooldown the row holds for 1250 ms after its end, then goes.
        row.startMs = 0L;
        assertEquals(4, tracker.resolve(awakening, 7250L).kind);
        assertSame(BuffTracker.NO_CACHE, tracker.pickAction(7251L));
        assertTrue(tracker.entries.isEmpty());
    }

    @Test
    public void buffLogCountsGainsExpiriesAndStacksPerSecond() throws Exception {
        BuffLog log = new BuffLog();
        long awakening = BuffTracker.KNOWN_BUFF_IDS[1];
        log.add(buffEvent(1000L, 2, ALPHA, "Alpha", 2));
        log.add(buffEvent(1500L, 3, ALPHA, "Alpha", 5));
        log.add(buffEvent(1900L, 4, ALPHA, "Alpha", 0));
        log.add(buffEvent(2100L, 2, awakening, "", 1));
        log.add(buffEvent(2200L, 2, 0L, "Nothing", 1));
        assertTrue(log.hasRecords());
        JSONObject report = log.buildReport(new JSONArray());
        assertEquals("[\"Alpha\",\"" + awakening + "\",\"Nothing\"]", report.getJSONArray("bt").toString());
        JSONArray slots = report.getJSONArray("s");
        assertEquals(2, slots.length());
        assertEquals("[1,1,5]", slots.getJSONObject(0).getJSONArray("b").getJSONObject(0).getJSONArray("h").toString());
        assertFalse(slots.getJSONObject(0).has("a"));
        JSONObject second = slots.getJSONObject(1);
        assertEquals(1, second.getJSONArray("b").length());
        assertEquals(1, second.getJSONArray("b").getJSONObject(0).getInt("bi"));
        assertEquals("[{\"uid\":" + ALICE + ",\"f\":1}]", second.getJSONArray("a").toString());
    }

    private static RawEvent buffEvent(long at, int kind, long buffId, String name, int stack) {
        return new RawEvent(at, kind, ALICE, 0L, 0L, "", buffId, name, stack, false, false, false, false, false, 0);
    }

    private static BuffConfig buff(long id, String name) {
        BuffConfig config = new BuffConfig();
        config.buffId = id;
        config.displayName = name;
        return config;
    }

    // The buff settings dialog of the main screen: the display mode (0 registered, 1 registered
    // plus other) and registered buffs shown only while on; Apply sends BUFF_CONFIG_CHANGED.
    private void applyBuffSettings(int mode) {
        click(R.id.buttonBuffSettings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View settings = dialog.findViewById(android.R.id.custom);
        ((Spinner) find(settings, Spinner.class, 0)).setSelection(mode);
        ((Switch) find(settings, Switch.class, 0)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(deliver().contains("com.m1i.lli.action.BUFF_CONFIG_CHANGED"));
    }

    // The texts of the buff window's cards, in order ("-" alone when it has none).
    private List<String> cards() {
        List<String> texts = new ArrayList<>();
        collectTexts(service.buffVerticalList, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // A card shows at most the buff's duration, less at least the time since the packet came
    // (which was not before cameAfterMs).
    private static void assertRemaining(String card, double durationSeconds, long cameAfterMs) {
        double least = durationSeconds - (System.currentTimeMillis() - cameAfterMs) / 1000.0D - 0.05D;
        Matcher matcher = Pattern.compile("(\\d+\\.\\d)").matcher(card);
        assertTrue(card, matcher.find());
        double seconds = Double.parseDouble(matcher.group(1));
        assertTrue(card + " from " + least, seconds <= durationSeconds && seconds >= least);
    }

    // The main screen's capture button, then Start in its dialog; the replay stands in for the tunnel.
    private void startCapture(Replay replay) throws IOException {
        System.setProperty("lli.replay", replay.file().getPath());
        click(R.id.buttonCapture);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(deliver().contains(CaptureService.ACTION_START));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Hands the actions the main screen sent to the service, as the system would, and lets the
    // main thread run what they posted; returns the actions.
    private List<String> deliver() {
        List<String> actions = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            service.onStartCommand(intent, 0, 1);
            ShadowLooper.idleMainLooper();
        }
        return actions;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Lets the capture threads and the main thread's 500 ms ticker run until the condition holds.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastDps() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.m1i.lli.action.DPS".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no DPS broadcast");
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static View find(View root, Class<?> type, int index) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    // A finger down at (x0, y0), moved to (x1, y1) and lifted there.
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent event = MotionEvent.obtain(down, down + 10L * step[0], step[0], step[1] == 0 ? x0 : x1,
                    step[1] == 0 ? y0 : y1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    // Draws a window's root as it is laid out on the screen to target/NAME.
    private static void draw(View root, String name) throws IOException {
        int width = ((WindowManager.LayoutParams) root.getLayoutParams()).width;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The body of a buff add or refresh (actor, buff, stack, duration) and of an expiry.
    private static byte[] buffBody(long actor, long buffId, int stack, int durationMs) {
        return new Bytes().i64(actor).i64(buffId).i32(stack).i32(durationMs).bytes();
    }

    private static byte[] expireBody(long actor, long buffId) {
        return new Bytes().i64(actor).i64(buffId).bytes();
    }
}
