/*
 * The minimap overlay and the board helper, behind the table load: the capture service reads
 * packets from a replay file built here in the tunnel stand-in's format, MinimapTracker keeps the
 * player, the entities, the landmarks and the board, and the overlay_minimap window's
 * MiniMapOverlayView draws the snapshot refreshMiniMap builds. Then the tracker's landmark and
 * board rules and BoardSolver's search on their own.
 *
 * Screen positions are worked out by hand: the canvas is laid out 400 x 400 px (density 1), so a
 * Dunbarton map (x -231..281, z -256..256, 512 units) fits 390 px inside the 5 px padding at
 * 390 / 512 = 0.76171875 px a unit, and world (x, z) lands at (5 + (x + 231) * s, 5 + (z + 256) * s).
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.binary.AppDataUtils;
import app.binary.MinimapConfigListener;
import app.binary.Records.Bytes;
import app.binary.Tables;
import app.binary.UiStrings;
import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.MiniMapOverlayView;
import com.m1i.lli.capture.Replay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MinimapTest {
    /** A server movement packet (actor, x, y, heading from offset 8) added to the default table. */
    private static final long UPDATE_LOCATION = 301L;
    private static final long NPC = Tables.id("CHANNEL_AppearingNPC_NTF");
    private static final long DISAPPEARING = Tables.id("CHANNEL_DisappearingChannelObject_NTF");
    private static final String TOWN = "{\"F_DUN_01\": \"던바튼 마을\"}";
    private static final String WATERWAY = "{\"W_DUN_03\": \"던바튼 흩어진 물길\"}";
    // MinimapTracker's ids: a board cell, a stage entity, an alt (boss) entity, the X and O kinds.
    private static final long CELL = 1198485960L;
    private static final long STAGE = 1830405861L;
    private static final long ALT = 708909905L;
    private static final long X = 1651942046L;
    private static final long O = 754651112L;
    private static final float S = 390F / 512F;
    private static final int ARROW = Color.rgb(255, 188, 67);
    private static final int ALLY = Color.rgb(236, 241, 245);

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CaptureService> controller;
    private CaptureService service;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        Tables.reset();
        System.clearProperty("lli.replay");
    }

    private static byte[] move(float x, float y) {
        return new Bytes().i64(0L).f32(x).f32(y).f32(0F).bytes();
    }

    private static byte[] location(long actor, float x, float y) {
        return new Bytes().i64(actor).f32(x).f32(y).f32(0F).bytes();
    }

    // The entity record BinaryParser.parseFlagged reads: actor type, entity id, x, y, heading, ids.
    private static byte[] npc(long actorType, long entity, float x, float y, long... childIds) {
        Bytes body = new Bytes().i32((int) actorType).i32((int) entity).f32(x).f32(y).f32(0F).i32(childIds.length);
        for (long id : childIds) {
            body.i32((int) id);
        }
        return body.bytes();
    }

    // The player at (10, -20) and Alice at (40, 30) in Dunbarton's town.
    private static Replay town() throws IOException {
        return new Replay(0x7F000009, 7777, 50000, false)
                .received(0, Tables.ENTERING_CHANNEL, new Bytes().i64(0x1234L).str("F_DUN_01").bytes())
                .sent(0, Tables.MOVE_ID, move(10F, -20F))
                .received(0, Tables.APPEARING_CHARACTER, new Bytes().i64(5001L).str("Alice").bytes())
                .received(0, UPDATE_LOCATION, location(5001L, 40F, 30F));
    }

    // town() is read: Alice has her position.
    private static boolean townDone(MinimapTracker tracker) {
        MapEntity alice = (MapEntity) tracker.entities.get(5001L);
        return alice != null && alice.alive;
    }

    // Publishes the packet table with the movement packet and the map names, then starts the
    // capture with the minimap window on and the stats and buff windows off.
    private void start(String mapNames, Replay replay) throws Exception {
        JSONObject table = Tables.table();
        table.getJSONObject("packets").put("REPLICATION_Movement_UpdateLocation_REPL",
                new JSONObject().put("id", UPDATE_LOCATION).put("direction", "GC"));
        Tables.publish(table, Collections.singletonMap("map_code_names.enc", mapNames));
        System.setProperty("lli.replay", replay.file().getPath());
        app.getSharedPreferences("laymini_overlay", 0).edit().putBoolean("overlay_auto_start", false).apply();
        AppDataUtils.getBuffPreferences(app).edit().putBoolean("buff_overlay_auto_start", false).apply();
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(CaptureService.class).create();
        service = controller.get();
        service.onStartCommand(new Intent(CaptureService.ACTION_START), 0, 1);
    }

    // Waits (15 s at most) until the tracker shows the state, then lets the minimap's one-second
    // ticker redraw from it.
    private void await(Predicate<MinimapTracker> state) throws InterruptedException {
        for (int i = 0; i < 150 && !tracked(state); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(tracked(state));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean tracked(Predicate<MinimapTracker> state) {
        MinimapTracker tracker = service.minimapTracker;
        synchronized (tracker) {
            return state.test(tracker);
        }
    }

    // A second finger comes down and both lift where they were.
    private static void pinch(View view) {
        long now = System.currentTimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = at[0].y = 100F;
        at[1].x = at[1].y = 200F;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100F, 100F, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1F, 1F, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1F, 1F, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100F, 100F, 0));
    }

    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixel(Bitmap bitmap, float x, float y) {
        return bitmap.getPixel(Math.round(x), Math.round(y)) | 0xFF000000;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }

    private static MapPlayer player(MapSnapshot snapshot, long id) {
        for (Object value : snapshot.players) {
            if (((MapPlayer) value).id == id) {
                return (MapPlayer) value;
            }
        }
        return null;
    }

    private static MapWaypoint goal(MapSnapshot snapshot) {
        for (Object value : snapshot.waypoints) {
            if (((MapWaypoint) value).goal) {
                return (MapWaypoint) value;
            }
        }
        return null;
    }

    @Test
    public void packetsPutThePlayerAndEntitiesOnTheZoneMap() throws Exception {
        start(TOWN, town()
                .received(0, Tables.APPEARING_CHARACTER, new Bytes().i64(5002L).str("Bob").bytes())
                .received(0, UPDATE_LOCATION, location(5002L, -60F, 100F))
                // Cut short after x: the code drops a movement without a finite y.
                .received(0, UPDATE_LOCATION, new Bytes().i64(5001L).f32(-200F).bytes())
                .received(0, DISAPPEARING, new Bytes().i64(5002L).bytes()));
        await(t -> t.hasPlayerPos && t.entities.containsKey(5001L) && !t.entities.containsKey(5002L));

        MiniMapOverlayView view = service.miniMapView;
        try (OutputStream out = new FileOutputStream("target/minimap.png")) {
            draw(service.minimapRoot, service.overlayLayoutParams.width, service.overlayLayoutParams.height)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MapSnapshot snapshot = view.snapshot;
        assertEquals("map_images/dunbarton_minimap_client.png", snapshot.image.assetPath);
        assertEquals(2, snapshot.players.size());
        MapPlayer self = player(snapshot, 0L);
        assertTrue(self.self);
        assertEquals(10F, self.x, 0F);
        assertEquals(-20F, self.z, 0F);
        MapPlayer alice = player(snapshot, 5001L);
        assertTrue(alice.ally);
        assertEquals(40F, alice.x, 0F);
        assertEquals(30F, alice.z, 0F);

        Bitmap bitmap = draw(view, 400, 400);
        // The player's arrow at (5 + 241 s, 5 + 236 s) = (188.6, 184.8), Alice's disc at
        // (5 + 271 s, 5 + 286 s) = (211.4, 222.8); Bob's place (135.3, 276.2) is empty.
        assertColor(ARROW, pixel(bitmap, 5 + 241 * S, 5 + 236 * S));
        assertColor(ALLY, pixel(bitmap, 5 + 271 * S, 5 + 286 * S));
        assertNotEquals(ALLY, pixel(bitmap, 5 + 171 * S, 5 + 356 * S));
        // The zone's image (54, 78, 122) at 70 % over the background (15, 20, 26).
        assertColor(Color.rgb(42, 61, 93), pixel(bitmap, 300, 100));
    }

    @Test
    public void zoomDragRecenterAndFollowMoveTheViewport() throws Exception {
        start(TOWN, town());
        await(MinimapTest::townDone);
        MiniMapOverlayView view = service.miniMapView;
        SharedPreferences prefs = app.getSharedPreferences("laymini_overlay", 0);
        draw(view, 400, 400);

        // Zooming out below 1 is refused; zooming in about the centre gives 1.25, saved.
        service.minimapZoomOutButton.performClick();
        assertEquals(1F, view.zoomScale, 0F);
        service.minimapZoomInButton.performClick();
        assertEquals(1.25F, view.zoomScale, 0F);
        assertEquals(1.25F, prefs.getFloat("minimap_zoom", 0F), 0F);
        // Following, the draw pans the player (188.57, 184.77) to the centre: -(188.57 - 200) * 1.25.
        Bitmap bitmap = draw(view, 400, 400);
        assertEquals(14.287F, view.offsetX, 0.01F);
        assertEquals(19.043F, view.offsetY, 0.01F);
        assertColor(ARROW, pixel(bitmap, 200, 200));

        // A drag of (-20, 10) pans by as much and ends following.
        long now = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100F, 100F, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80F, 110F, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80F, 110F, 0));
        assertFalse(view.followSelf);
        assertFalse(prefs.getBoolean("minimap_follow_self", true));
        assertEquals(UiStrings.lookup("핀"), service.minimapPinButton.getText().toString());
        bitmap = draw(view, 400, 400);
        assertEquals(-5.713F, view.offsetX, 0.01F);
        assertColor(ARROW, pixel(bitmap, 180, 210));
        // Two quick pinches that stay within the slop are no taps, so no double tap toggles the controls.
        boolean controls = service.minimapChromeVisible;
        pinch(view);
        Thread.sleep(120L);
        pinch(view);
        assertEquals(controls, service.minimapChromeVisible);

        // Centre puts the player back in the middle without following; the pin follows again.
        service.minimapCenterButton.performClick();
        assertEquals(14.287F, view.offsetX, 0.01F);
        assertEquals(19.043F, view.offsetY, 0.01F);
        assertFalse(view.followSelf);
        service.minimapPinButton.performClick();
        assertTrue(view.followSelf);
        assertTrue(prefs.getBoolean("minimap_follow_self", false));
        assertEquals(UiStrings.lookup("고정"), service.minimapPinButton.getText().toString());
    }

    @Test
    public void settingsChangeWhatTheMinimapDraws() throws Exception {
        start(TOWN, town());
        await(MinimapTest::townDone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] checked = {true, true, false, true, true, true, true};
        SwitchCompat[] switches = new SwitchCompat[checked.length];
        for (int i = 0; i < checked.length; i++) {
            switches[i] = new SwitchCompat(activity);
            switches[i].setChecked(checked[i]);
        }
        SeekBar overlay = new SeekBar(activity);
        overlay.setProgress(70);
        SeekBar map = new SeekBar(activity);
        map.setProgress(100);
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        // Self only, no imp orbs, window at 80 %, map at 110 %: out of range, the service takes 100.
        new MinimapConfigListener(app.getSharedPreferences("laymini_overlay", 0), switches[0], switches[1], switches[2],
                switches[3], switches[4], switches[5], switches[6], overlay, map, activity)
                .onClick(null, DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.m1i.lli.action.MINIMAP_CONFIG_CHANGED", sent.getAction());
        service.onStartCommand(sent, 0, 2);

        MiniMapOverlayView view = service.miniMapView;
        assertEquals(0.8F, service.minimapRoot.getAlpha(), 0.001F);
        assertEquals(100, view.mapOpacityPercent);
        assertEquals(1, view.snapshot.players.size());
        for (Object icon : view.snapshot.icons) {
            assertEquals("bird", ((MapIcon) icon).type);
        }
        Bitmap bitmap = draw(view, 400, 400);
        assertColor(Color.rgb(54, 78, 122), pixel(bitmap, 300, 100));
        assertNotEquals(ALLY, pixel(bitmap, 5 + 271 * S, 5 + 286 * S));
        assertColor(ARROW, pixel(bitmap, 5 + 241 * S, 5 + 236 * S));
    }

    // The waterway's board: cells 7001..7009 row by row, 50 apart around (0, 0), with the marks
    // given (0 for none), a stage entity at (0, -120) and an alt (boss) entity at (0, 120).
    private static Replay waterway(long... marks) throws IOException {
        Replay replay = new Replay(0x7F000009, 7777, 50000, false)
                .received(0, Tables.ENTERING_CHANNEL, new Bytes().i64(0x99L).str("W_DUN_03").bytes());
        for (int i = 0; i < 9; i++) {
            replay.received(0, NPC, npc(CELL, 7001 + i, i % 3 * 50 - 50, i / 3 * 50 - 50,
                    marks[i] == 0 ? new long[0] : new long[] {marks[i]}));
        }
        return replay.received(0, NPC, npc(STAGE, 7100, 0F, -120F)).received(0, NPC, npc(ALT, 7200, 0F, 120F));
    }

    @Test
    public void boardFromPacketsShowsTheSolutionOrNone() throws Exception {
        // X on 7001 and 7002, O on 7009; then an actor type the tracker does not know, kept as a
        // plain entity and not as a cell.
        start(WATERWAY, waterway(X, X, 0, 0, 0, 0, 0, 0, O).received(0, NPC, npc(12345L, 7300, 25F, 25F, O)));
        await(t -> t.entities.containsKey(7300L));
        // O blocks the top row at 7003; the stage entity nearest the boss is sent there.
        MapSnapshot snapshot = service.miniMapView.snapshot;
        assertEquals(9, snapshot.waypoints.size());
        MapWaypoint cell = goal(snapshot);
        assertEquals(7003L, cell.id);
        assertEquals(50F, cell.x, 0F);
        assertEquals(-50F, cell.z, 0F);
        assertEquals(7100L, snapshot.route.playerId);
        assertEquals(7200L, snapshot.route.previousPlayerId);
        assertEquals(7003L, snapshot.route.waypointId);
        assertTrue(player(snapshot, 7001L).marked);
        assertTrue(player(snapshot, 7009L).flagged);

        // X holds the top row (O on the centre and 7009): no pick and no route; the cells stay.
        controller.destroy();
        start(WATERWAY, waterway(X, X, X, 0, O, 0, 0, 0, O));
        await(t -> t.entities.containsKey(7200L));
        snapshot = service.miniMapView.snapshot;
        assertEquals(9, snapshot.waypoints.size());
        assertNull(goal(snapshot));
        assertNull(snapshot.route);
    }

    // The tracker's snapshot in a waterway zone with cells 7001..7009 at the places and with the
    // marks given (0 for none).
    private static MapSnapshot board(MinimapTracker tracker, float[][] cells, long[] marks) {
        tracker.setZone("W", "흩어진 물길", "");
        for (int i = 0; i < cells.length; i++) {
            long[] mark = marks[i] == 0 ? new long[0] : new long[] {marks[i]};
            tracker.onEntityPacket(null, npc(CELL, 7001 + i, cells[i][0], cells[i][1], mark));
        }
        return tracker.computeSnapshot();
    }

    private static float[][] grid() {
        float[][] cells = new float[9][];
        for (int i = 0; i < 9; i++) {
            cells[i] = new float[] {i % 3 * 10, i / 3 * 10};
        }
        return cells;
    }

    @Test
    public void trackerSolvesOnlyACompleteThreeByThreeBoard() {
        MinimapTracker tracker = Robolectric.buildService(CaptureService.class).create().get().minimapTracker;
        long[] marks = {X, X, 0, 0, 0, 0, 0, 0, O};
        assertEquals(7003L, goal(board(tracker, grid(), marks)).id);

        // One X too many for the O count: not complete, so no pick. (A change of zone clears the
        // tracker.)
        tracker.setZone("", "", "");
        long[] uneven = {X, X, 0, 0, 0, 0, X, 0, O};
        MapSnapshot snapshot = board(tracker, grid(), uneven);
        assertEquals(9, snapshot.waypoints.size());
        assertNull(goal(snapshot));

        // The same marks with one cell bent off its lines: not a 3x3 layout.
        tracker.setZone("", "", "");
        float[][] bent = grid();
        bent[5] = new float[] {25F, 4F};
        assertNull(goal(board(tracker, bent, marks)));
    }

    @Test
    public void landmarksConfirmAfterTheWaitAndSightingsShowAsSeen() {
        MinimapTracker tracker = Robolectric.buildService(CaptureService.class).create().get().minimapTracker;
        tracker.setZone("F_DUN_01", "던바튼", "");
        tracker.onScopeChanged(0, 77L, "Hero");
        // 2 units from Q_ShiningItem_Dun_28 (-6.99, -9.42); the wait is 1200 ms from here.
        tracker.setPlayerPosition(-5F, -10F, 0F);
        long now = System.currentTimeMillis();
        tracker.confirmPending(now, "imp");
        assertFalse(tracker.impConfirmed.contains("Q_ShiningItem_Dun_28"));
        tracker.confirmPending(now + 1300L, "imp");
        assertEquals(Collections.singleton("Q_ShiningItem_Dun_28"),
                tracker.prefs.getStringSet("imp|HERO:0|Dunbarton", null));

        // A sighting within 8 units of Q_ShiningItem_Dun_27 (27.97, -20.01) marks it seen (tone 1);
        // the confirmed one draws tone 2.
        tracker.addSighting(900L, 30F, -18F, "imp");
        ArrayList icons = new ArrayList();
        tracker.appendMarkers(icons, tracker.landmarksFor("imp"), "imp");
        List<Integer> tones = new ArrayList<>();
        for (Object icon : icons) {
            MapIcon marker = (MapIcon) icon;
            if (marker.x == 27.967857F || marker.x == -6.9921455F) {
                tones.add(marker.tone);
            }
        }
        assertEquals(Arrays.asList(1, 2), tones);
    }

    @Test
    public void boardSolverScoresByDepthAndKeepsTheReservedCell() {
        ArrayList lines = new ArrayList();
        for (int[] line : new int[][] {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}}) {
            lines.add(line);
        }
        // O (2) completes its row at depth 1: 100 - 1.
        assertEquals(99, BoardSolver.bestScore(new int[] {2, 2, 0, 0, 0, 0, 0, 0, 0}, lines, -1, true, 1, 1, 0));
        // X (1) would win on 5, but the minimizing side never takes the reserved cell.
        int[] board = {0, 0, 0, 1, 1, 0, 0, 0, 0};
        assertEquals(0, BoardSolver.bestScore(board, lines, 5, false, 0, 1, 0));
        assertEquals(-99, BoardSolver.bestScore(board, lines, -1, false, 0, 1, 0));
        assertEquals(0, board[5]);
    }
}
