/*
 * Draws a pannable, zoomable minimap from a MapSnapshot. Layers are drawn in this order: a
 * background grid, an optional asset bitmap, a dashed ring around the self player, group links,
 * the selected route, a nine-waypoint grid, icons, player markers and waypoint discs. On each
 * frame, computeViewport maps world x/z to a screen rectangle, then zoomScale and offsetX/offsetY
 * are applied around the view centre. Touch input turns one-finger drags into pan offsets, pinches
 * into zoomAt through MiniMapScaleListener, and taps into click or double-tap calls on
 * CaptureService. notifyViewportChanged pushes zoom and follow state back to the service, and
 * setSnapshot resets the pan and centre whenever the map identity key changes.
 */
package com.m1i.lli.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;


import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.binary.UiStrings;

import app.overlay.ChromeListener;
import app.overlay.MapIcon;
import app.overlay.MapImage;
import app.overlay.MapPlayer;
import app.overlay.MapSnapshot;
import app.overlay.MapWaypoint;
import app.overlay.MiniMapScaleListener;
import app.overlay.OverlayTask;
import app.overlay.RelayMessageHandler;
import app.overlay.RetrySlot;
import app.overlay.RouteSelection;
import app.overlay.ServiceChromeListener;
import app.overlay.Viewport;
import app.overlay.ViewportListener;

public final class MiniMapOverlayView extends View {
    public static final int NONE = 0;
    /**
     * Both paints are shared by every drawing step. Colour, width, style, alpha and path effect
     * persist from one step to the next, so each step sets what it needs before drawing.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps an asset path to its decoded Bitmap, so each asset is decoded at most once per view. A
     * decode that returns null is not stored, so it is attempted again on the next frame.
     */
    public final HashMap bitmapCache = new HashMap();
    /**
     * Distance in pixels that a finger must travel from its down point before a move counts as a
     * drag.
     */
    public final int touchSlop;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Read once into a local at the start of onDraw, the touch handler, zoomAt and refresh, so one
     * pass works on a single snapshot even if setSnapshot replaces it meanwhile.
     */
    public volatile MapSnapshot snapshot;
    /**
     * Identity key built as mapId|zone|layer|message, or empty for a null snapshot. A change in
     * this key resets the pan and centre.
     */
    public String snapshotKey = "";
    public ViewportListener viewportListener;
    public ChromeListener chromeListener;
    /**
     * Kept between 1 and 20 by zoomAt. Snapshot changes never reset it.
     */
    public float zoomScale = 1f;
    /**
     * Pan in screen pixels, added after zoom is applied around the view centre. When the snapshot
     * has an image, clampOffset keeps it within bounds.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Bitmap opacity in percent, kept between 10 and 100 by the setter.
     */
    public int mapOpacityPercent = 70;
    /**
     * World centre (centerY holds a z value) used only by the image-less viewport. centerKnown
     * records that it has been set, and centerFromPlayers records that it came from the self
     * player rather than from an average.
     */
    public float centerX;
    public float centerY;
    public boolean centerFromPlayers;
    public boolean centerKnown;
    /**
     * When true, every onDraw recentres the pan on the self player. Dragging clears it.
     */
    public boolean followSelf;
    /**
     * lastTouchX/Y hold the previous move position for incremental deltas. downX/downY hold where
     * the gesture started, for the slop test.
     */
    public float lastTouchX;
    public float lastTouchY;
    public float downX;
    public float downY;
    public boolean dragging;
    /**
     * A tap is reported on ACTION_UP only when no drag started and this flag is false. It is reset
     * at the end of every gesture.
     */
    public boolean tapCancelled;
    /**
     * Time in milliseconds of the previous single tap. Zero means no tap is waiting for a partner.
     */
    public long lastTapTime;

    public MiniMapOverlayView(Context context) {
        this(context, null);
    }

    public MiniMapOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Makes the view clickable so that taps routed through performClick on ACTION_UP are
        // handled as clicks.
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // onTouchEvent feeds every event to this detector before handling the event itself. Pinch
        // callbacks reach this view through the listener.
        scaleDetector = new ScaleGestureDetector(context, new MiniMapScaleListener(this));
    }

    /**
     * Any change in the key resets the pan and the remembered centre, even a change only in
     * message. For example, going from "7|2|0|" to "7|2|1|" on a layer change recentres the map,
     * while a repeat of the same key keeps the user's pan.
     */
    public void setSnapshot(MapSnapshot next) {
        String nextKey = next == null
                ? ""
                : next.mapId + "|" + next.zone + "|" + next.layer + "|" + next.message;
        if (!nextKey.equals(snapshotKey)) {
            snapshotKey = nextKey;
            offsetX = 0f;
            offsetY = 0f;
            centerKnown = false;
            centerFromPlayers = false;
            centerX = 0f;
            centerY = 0f;
        }
        // Assigned even when the key is unchanged, so positions update without losing the pan.
        snapshot = next;
        invalidate();
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public void setViewportListener(ViewportListener listener) {
        viewportListener = listener;
    }

    public void setChromeListener(ChromeListener listener) {
        chromeListener = listener;
    }

    /**
     * For example, 5 becomes 10 and 150 becomes 100.
     */
    public void setMapOpacityPercent(int percent) {
        mapOpacityPercent = Math.max(10, Math.min(100, percent));
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        MapSnapshot current = snapshot;
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout, which also keeps the viewport maths away from zero or
        // one-pixel sizes.
        if (width <= 1 || height <= 1) {
            return;
        }
        canvas.drawColor(Color.rgb(15, 20, 26));
        // A null snapshot shows only the placeholder text from UiStrings on the background.
        if (current == null) {
            drawCenteredMessage(canvas, width, height, UiStrings.lookup("\ub9f5 \ub370\uc774\ud130 \ub300\uae30\uc911"));
            return;
        }
        // A blocked snapshot draws a single bold centred message and nothing else. Fake bold is
        // switched off again because fillPaint is shared.
        if (current.blocked) {
            fillPaint.setColor(Color.rgb(255, 241, 168));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setTextSize(dpToPx(20));
            fillPaint.setFakeBoldText(true);
            canvas.drawText(UiStrings.lookup("\ub9f5\ud575\uc740 \ub098\ube60\uc694!"), width * 0.5f, height * 0.5f, fillPaint);
            fillPaint.setFakeBoldText(false);
            return;
        }

        // Without an image, this call may also fix centerX/centerY. The result is the unzoomed,
        // unpanned rectangle.
        Viewport viewport = computeViewport(current, width, height);
        // Following writes the offset before clamping, so near map edges the clamp can stop the
        // self player from reaching the exact centre.
        if (followSelf) centerOnSelf(current, viewport, width, height);
        if (current.image != null) clampOffset(viewport, width, height);
        float cx = width * 0.5f;
        float cy = height * 0.5f;
        // Screen point where the view centre lands after panning. For example, with width 400,
        // zoom 2 and offsetX 10, an unzoomed left edge of 5 becomes (5-200)*2+210 = -180.
        float originX = offsetX + cx;
        float originY = offsetY + cy;
        // Apply zoom around the view centre and the pan offset to the screen rectangle.
        viewport = new Viewport(
                viewport.minX,
                viewport.maxX,
                viewport.minZ,
                viewport.maxZ,
                (viewport.left - cx) * zoomScale + originX,
                (viewport.top - cy) * zoomScale + originY,
                (viewport.right - cx) * zoomScale + originX,
                (viewport.bottom - cy) * zoomScale + originY);
        // Final zoomed and panned rectangle. Every world position below is placed with its
        // screenX/screenY.
        final Viewport view = viewport;
        boolean image = current.image != null;
        strokePaint.setColor(Color.argb(70, 116, 139, 160));
        strokePaint.setStrokeWidth(dpToPx(1));
        // Grid step is at least 32 dp, or a sixth of the shorter side of the zoomed rectangle if
        // that is larger. For example, a 600x900 px rectangle gives 100 px when 32 dp is smaller.
        float waypointPadding = Math.max(dpToPx(32), Math.min(view.right - view.left, view.bottom - view.top) / 6f);
        float startX = view.left;
        float startY = view.top;
        // With an image, the grid and a border cover only the map rectangle. Without one, lines
        // span the whole view, and positiveModulo keeps their phase tied to the rectangle so the
        // grid scrolls with the pan.
        if (image) {
            while (startX <= view.right) {
                canvas.drawLine(startX, view.top, startX, view.bottom, strokePaint);
                startX += waypointPadding;
            }
            while (startY <= view.bottom) {
                canvas.drawLine(view.left, startY, view.right, startY, strokePaint);
                startY += waypointPadding;
            }
            strokePaint.setColor(Color.argb(140, 123, 145, 164));
            canvas.drawRect(view.left, view.top, view.right, view.bottom, strokePaint);
        } else {
            // For example, a left edge of -130 with a 100 px step starts the first line at 70.
            startX = positiveModulo(startX, waypointPadding);
            startY = positiveModulo(view.top, waypointPadding);
            while (startX <= getWidth()) {
                canvas.drawLine(startX, 0f, startX, getHeight(), strokePaint);
                startX += waypointPadding;
            }
            while (startY <= getHeight()) {
                canvas.drawLine(0f, startY, getWidth(), startY, strokePaint);
                startY += waypointPadding;
            }
        }

        MapImage map = current.image;
        // An empty asset path leaves only the grid.
        if (map != null && !map.assetPath.isEmpty()) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(map.assetPath);
            if (bitmap == null) {
                // The first use of a path decodes synchronously during drawing. Any exception
                // leaves bitmap null, and the map draws without it.
                try (InputStream input = getContext().getAssets().open(map.assetPath)) {
                    bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap != null) bitmapCache.put(map.assetPath, bitmap);
                } catch (Throwable ignored) {
                }
            }
            if (bitmap != null) {
                fillPaint.setStyle(Paint.Style.FILL);
                // For example, 70 percent gives Math.round(178.5) = 179.
                fillPaint.setAlpha(Math.round(mapOpacityPercent * 255f / 100f));
                // A null source rectangle stretches the whole bitmap over the zoomed rectangle, so
                // the image scales with zoom and pan.
                canvas.drawBitmap(bitmap, null, new RectF(view.left, view.top, view.right, view.bottom), fillPaint);
                // Restores full alpha before the shared paint is used again.
                fillPaint.setAlpha(255);
            }
        }

        MapPlayer me = null;
        List players = current.players;
        Paint fill = fillPaint;
        Paint stroke = strokePaint;
        // Only the first player flagged self is used; any later ones are ignored here and in
        // centerOnSelf and computeViewport.
        Iterator iterator = players.iterator();
        while (iterator.hasNext()) {
            MapPlayer player = (MapPlayer) iterator.next();
            if (player.self) {
                me = player;
                break;
            }
        }
        if (me != null) {
            // Draws a ring of 29 world units converted to pixels. For example, an 800 px rectangle
            // spanning 400 units gives a 58 px radius. The 0.001 floor prevents division by zero,
            // and rings of half a pixel or less are skipped.
            float mapWidth = Math.max(0.001f, view.maxX - view.minX);
            float radius = (view.right - view.left) * 29f / mapWidth;
            if (radius > 0.5f) {
                float x = view.screenX(me.x);
                float y = view.screenY(me.z);
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(Color.argb(24, 124, 242, 154));
                canvas.drawCircle(x, y, radius, fill);
                stroke.setColor(Color.argb(216, 124, 242, 154));
                stroke.setStrokeWidth(dpToPx(2));
                // Dashes are 4 dp on and 3 dp off. The effect is removed right after drawing
                // because strokePaint is shared.
                stroke.setPathEffect(new DashPathEffect(new float[]{dpToPx(4), dpToPx(3)}, 0));
                canvas.drawCircle(x, y, radius, stroke);
                stroke.setPathEffect(null);
            }
        }

        // Links from a player to the leader of the referenced group.
        List lines = current.links;
        if (lines != null && !lines.isEmpty()) {
            // byId maps each player id to its player. byGroup maps a group number above zero to
            // that group's leader; if a group has two leaders, the later one in the list wins.
            HashMap byId = new HashMap();
            HashMap byGroup = new HashMap();
            Iterator playerIterator = players.iterator();
            while (playerIterator.hasNext()) {
                MapPlayer player = (MapPlayer) playerIterator.next();
                byId.put(player.id, player);
                if (player.leader && player.group > 0) byGroup.put(player.group, player);
            }
            Iterator lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                // Each entry draws a line from its player to the leader of its group, using the
                // group colour at alpha 180. Entries whose player or leader is absent are skipped.
                RetrySlot line = (RetrySlot) lineIterator.next();
                long playerId = line.deadlineMs;
                int group = line.attempts;
                MapPlayer from = (MapPlayer) byId.get(playerId);
                MapPlayer to = (MapPlayer) byGroup.get(group);
                if (from == null || to == null) {
                    continue;
                }
                strokePaint.setColor(colorForCategory(group, 180));
                strokePaint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(view.screenX(from.x), view.screenY(from.z), view.screenX(to.x), view.screenY(to.z), strokePaint);
            }
        }

        RouteSelection selection = current.route;
        List waypoints = current.waypoints;
        // Route drawing needs a positive playerId. The loop does not break, so if ids repeat, the
        // last matching actor and previous player win.
        if (selection != null && selection.playerId > 0L) {
            MapPlayer previous = null;
            MapPlayer actor = null;
            Iterator routePlayers = players.iterator();
            while (routePlayers.hasNext()) {
                MapPlayer player = (MapPlayer) routePlayers.next();
                if (player.id == selection.playerId) actor = player;
                if (player.id == selection.previousPlayerId) previous = player;
            }
            // The destination is the first waypoint whose id matches.
            MapWaypoint destination = null;
            Iterator routeWaypoints = waypoints.iterator();
            while (routeWaypoints.hasNext()) {
                MapWaypoint waypoint = (MapWaypoint) routeWaypoints.next();
                if (waypoint.id == selection.waypointId) {
                    destination = waypoint;
                    break;
                }
            }
            if (actor != null && destination != null) {
                strokePaint.setStrokeWidth(dpToPx(2));
                // A finished route draws grey lines from previous to actor and from actor to
                // destination. An unfinished route draws only a green actor-to-destination line.
                if (selection.done && previous != null) {
                    strokePaint.setColor(Color.rgb(154, 164, 175));
                    canvas.drawLine(view.screenX(previous.x), view.screenY(previous.z), view.screenX(actor.x), view.screenY(actor.z), strokePaint);
                }
                strokePaint.setColor(selection.done ? Color.rgb(154, 164, 175) : Color.rgb(124, 242, 154));
                canvas.drawLine(view.screenX(actor.x), view.screenY(actor.z), view.screenX(destination.x), view.screenY(destination.z), strokePaint);
            }
        }

        // A set of nine waypoints is joined to its nearest neighbours as a grid.
        if (waypoints.size() == 9) {
            // spacing becomes the smallest distance between any two waypoints, ignoring coincident
            // pairs closer than 0.01.
            double spacing = Double.MAX_VALUE;
            for (int i = 0; i < waypoints.size(); i++) {
                for (int j = i + 1; j < waypoints.size(); j++) {
                    double dx = ((MapWaypoint) waypoints.get(i)).x - ((MapWaypoint) waypoints.get(j)).x;
                    double dz = ((MapWaypoint) waypoints.get(i)).z - ((MapWaypoint) waypoints.get(j)).z;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    if (distance > 0.01d) spacing = Math.min(spacing, distance);
                }
            }
            // If all pairs coincide, spacing stays at MAX_VALUE and no grid is drawn.
            if (Double.isFinite(spacing) && spacing != Double.MAX_VALUE) {
                strokePaint.setColor(Color.argb(125, 148, 163, 180));
                strokePaint.setStrokeWidth(dpToPx(1));
                for (int i = 0; i < waypoints.size(); i++) {
                    for (int j = i + 1; j < waypoints.size(); j++) {
                        double dx = ((MapWaypoint) waypoints.get(i)).x - ((MapWaypoint) waypoints.get(j)).x;
                        double dz = ((MapWaypoint) waypoints.get(i)).z - ((MapWaypoint) waypoints.get(j)).z;
                        double distance = Math.sqrt(dx * dx + dz * dz);
                        // Only pairs within 1.18 times the spacing are joined. For example, in a
                        // 3x3 grid with step 10, sides of 10 are drawn, while diagonals of about
                        // 14.1 exceed 11.8 and are skipped.
                        if (distance > spacing * 1.18d) continue;
                        canvas.drawLine(
                                view.screenX(((MapWaypoint) waypoints.get(i)).x),
                                view.screenY(((MapWaypoint) waypoints.get(i)).z),
                                view.screenX(((MapWaypoint) waypoints.get(j)).x),
                                view.screenY(((MapWaypoint) waypoints.get(j)).z),
                                strokePaint);
                    }
                }
            }
        }

        List icons = current.icons;
        Paint paint = strokePaint;
        Paint paint2 = fillPaint;
        Iterator iconIterator = icons.iterator();
        while (iconIterator.hasNext()) {
            MapIcon icon = (MapIcon) iconIterator.next();
            String type = icon.type;
            float x = view.screenX(icon.x);
            float y = view.screenY(icon.z);
            // Tone 1 is cyan, tone 2 is grey, and any other tone is amber.
            int tone = icon.tone;
            paint2.setColor(tone == 1
                    ? Color.rgb(74, 210, 236)
                    : tone == 2 ? Color.rgb(104, 116, 128) : Color.rgb(255, 201, 71));
            paint2.setStyle(Paint.Style.FILL);
            // A bird is a filled triangle, a cat is a rounded square, and anything else is a dot.
            // Each gets a light outline of the same shape, slightly larger.
            boolean cat = "cat".equals(type);
            if ("bird".equals(type)) {
                Path path = new Path();
                path.moveTo(x, y - dpToPx(4));
                path.lineTo(x - dpToPx(4), y + dpToPx(3.5f));
                path.lineTo(x + dpToPx(4), y + dpToPx(3.5f));
                path.close();
                canvas.drawPath(path, paint2);
            } else if (cat) {
                canvas.drawRoundRect(x - dpToPx(4), y - dpToPx(4), x + dpToPx(4), y + dpToPx(4), dpToPx(1.2f), dpToPx(1.2f), paint2);
            } else {
                canvas.drawCircle(x, y, dpToPx(3.6f), paint2);
            }
            paint.setColor(Color.argb(220, 245, 248, 250));
            paint.setStrokeWidth(dpToPx(1));
            if (cat) {
                canvas.drawRoundRect(x - dpToPx(4.8f), y - dpToPx(4.8f), x + dpToPx(4.8f), y + dpToPx(4.8f), dpToPx(1.4f), dpToPx(1.4f), paint);
            } else {
                canvas.drawCircle(x, y, dpToPx(4.6f), paint);
            }
        }

        Iterator markerIterator = players.iterator();
        while (markerIterator.hasNext()) {
            MapPlayer player = (MapPlayer) markerIterator.next();
            float x = view.screenX(player.x);
            float y = view.screenY(player.z);
            // base is an override colour, with targeted first, then disabled, then marked. Zero
            // means no override; Color.rgb always sets alpha 255, so a real colour is never zero.
            int base = 0;
            if (player.targeted) {
                base = player.self ? Color.rgb(255, 184, 77) : Color.rgb(92, 225, 230);
            } else if (player.disabled) {
                base = Color.rgb(154, 164, 175);
            } else if (player.marked) {
                base = player.self ? Color.rgb(255, 184, 77) : Color.rgb(92, 225, 230);
            }
            // Precedence is self, then ally, then flagged, then the group colour. Waypoints are
            // drawn afterwards and can cover these markers.
            if (player.self) {
                paint2.setColor(base != 0 ? base : Color.rgb(255, 188, 67));
                paint2.setStyle(Paint.Style.FILL);
                Path path = new Path();
                float heading = player.heading;
                // Headings up to about 2*pi are radians, larger ones degrees.
                float radians = (float) (Math.PI / 2.0 - (Math.abs(heading) <= 6.293185307179586d
                        ? heading
                        : Math.toRadians(heading)));
                float radius = dpToPx(7);
                // The tip sits 7 dp out along the heading, and the two back corners sit 2.45
                // radians to either side, forming a narrow arrow.
                path.moveTo(x + (float) Math.cos(radians) * radius, y - (float) Math.sin(radians) * radius);
                path.lineTo(x + (float) Math.cos(radians + 2.45f) * radius, y - (float) Math.sin(radians + 2.45f) * radius);
                path.lineTo(x + (float) Math.cos(radians - 2.45f) * radius, y - (float) Math.sin(radians - 2.45f) * radius);
                path.close();
                canvas.drawPath(path, paint2);
                // The white ring appears only when an override colour applies.
                if (base != 0) {
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(dpToPx(2));
                    canvas.drawCircle(x, y, dpToPx(8), paint);
                }
            } else if (player.ally) {
                paint2.setColor(base != 0 ? base : Color.rgb(236, 241, 245));
                paint2.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, dpToPx(4.5f), paint2);
                paint.setColor(base != 0 ? Color.WHITE : Color.rgb(63, 144, 202));
                paint.setStrokeWidth(base != 0 ? dpToPx(2.5f) : dpToPx(2));
                canvas.drawCircle(x, y, dpToPx(5.5f), paint);
            } else if (player.flagged) {
                paint2.setColor(Color.rgb(219, 95, 126));
                paint2.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, dpToPx(6), paint2);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(dpToPx(1.2f));
                canvas.drawCircle(x, y, dpToPx(7), paint);
            } else {
                // Inactive grey replaces the group colour. Leaders get a thicker white ring, and
                // emphasized players get larger circles.
                int color = colorForCategory(player.group, 255);
                if (player.inactive) color = Color.rgb(104, 116, 128);
                paint2.setColor(color);
                paint2.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, player.emphasized ? dpToPx(6) : dpToPx(5), paint2);
                paint.setColor(player.leader ? Color.WHITE : Color.argb(150, 235, 240, 244));
                paint.setStrokeWidth(player.leader ? dpToPx(2.5f) : dpToPx(1));
                canvas.drawCircle(x, y, player.emphasized ? dpToPx(7) : dpToPx(6), paint);
            }
        }

        Iterator waypointIterator = waypoints.iterator();
        while (waypointIterator.hasNext()) {
            MapWaypoint waypoint = (MapWaypoint) waypointIterator.next();
            // For the fill, goal takes precedence over status. For the stroke, status 1 (red
            // cross) and status 2 (cyan inner ring) take precedence over goal (green ring with
            // star); anything else gets a grey ring.
            int tone = waypoint.status;
            float x = view.screenX(waypoint.x);
            float y = view.screenY(waypoint.z);
            float radius = dpToPx(15);
            paint2.setStyle(Paint.Style.FILL);
            if (waypoint.goal) {
                paint2.setColor(Color.argb(217, 27, 58, 43));
            } else if (tone == 1) {
                paint2.setColor(Color.argb(217, 56, 23, 32));
            } else if (tone == 2) {
                paint2.setColor(Color.argb(217, 18, 52, 66));
            } else {
                paint2.setColor(Color.argb(168, 24, 29, 36));
            }
            canvas.drawCircle(x, y, radius, paint2);
            paint.setStrokeWidth(dpToPx(3));
            if (tone == 1) {
                paint.setColor(Color.rgb(255, 101, 124));
                float half = radius * 0.58f;
                canvas.drawLine(x - half, y - half, x + half, y + half, paint);
                canvas.drawLine(x + half, y - half, x - half, y + half, paint);
            } else if (tone == 2) {
                paint.setColor(Color.rgb(99, 221, 247));
                canvas.drawCircle(x, y, radius * 0.62f, paint);
            } else if (waypoint.goal) {
                paint.setColor(Color.rgb(124, 242, 154));
                canvas.drawCircle(x, y, radius, paint);
                paint2.setColor(Color.rgb(223, 255, 232));
                paint2.setTextAlign(Paint.Align.CENTER);
                paint2.setTextSize(dpToPx(16));
                // The baseline is moved down 5.5 dp so the glyph sits roughly centred on the disc.
                // fillPaint keeps the centre alignment afterwards.
                canvas.drawText("★", x, y + dpToPx(5.5f), paint2);
            } else {
                paint.setColor(Color.rgb(130, 144, 158));
                canvas.drawCircle(x, y, radius, paint);
            }
        }

        // The text is shown only when there are no players, icons or waypoints. The snapshot's own
        // message is preferred over the default text from UiStrings.
        if (current.players.isEmpty() && current.icons.isEmpty() && current.waypoints.isEmpty()) {
            String message = current.message.isEmpty()
                    ? UiStrings.lookup("\ub9f5 \uc774\ub3d9 \ud6c4 \ud45c\uc2dc\ub429\ub2c8\ub2e4")
                    : current.message;
            drawCenteredMessage(canvas, width, height, message);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE checks
        // it.
        scaleDetector.onTouchEvent(event);
        int pointer;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting, so drags pan the map. It is released again
                // on ACTION_UP and ACTION_CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                ChromeListener downListener = chromeListener;
                if (downListener != null) {
                    // Keep the service's chrome visible while the user touches the map.
                    CaptureService downService = ((ServiceChromeListener) downListener).service;
                    OverlayTask hideTask = downService.minimapChromeHideTask;
                    Handler handler = downService.mainHandler;
                    if (downService.minimapChromeVisible && !downService.chromeLocked.get()) {
                        handler.removeCallbacks(hideTask);
                        handler.postDelayed(hideTask, 10000L);
                    }
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                downX = lastTouchX;
                downY = lastTouchY;
                dragging = false;
                tapCancelled = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the gesture a pinch, so its release is no tap.
                dragging = false;
                tapCancelled = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored during a pinch or with several fingers, and lastTouch is left
                // as it was.
                if (scaleDetector.isInProgress() || event.getPointerCount() != 1) return true;
                float x = event.getX();
                float y = event.getY();
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                // When the distance from the down point reaches the slop, the drag starts, and the
                // first delta is measured from the down point so the slop distance is not lost.
                // For example, with a slop of 16, a finger at 20 px moves the map 20 px.
                if (!dragging && Math.hypot(x - downX, y - downY) >= touchSlop) {
                    dragging = true;
                    dx = x - downX;
                    dy = y - downY;
                    // Starting a drag ends follow mode and notifies the service once.
                    if (followSelf) {
                        followSelf = false;
                        notifyViewportChanged();
                    }
                }
                if (dragging) {
                    offsetX += dx;
                    offsetY += dy;
                    MapSnapshot current = snapshot;
                    // With an image, the offset is clamped on every move so the map cannot be
                    // dragged past its edges. Without an image, the pan is unbounded.
                    if (current != null && current.image != null) {
                        clampOffset(computeViewport(current, getWidth(), getHeight()), getWidth(), getHeight());
                    }
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // The viewport is saved only when the drag ends, not on every move.
                if (dragging) {
                    notifyViewportChanged();
                } else if (!tapCancelled) {
                    long now = System.currentTimeMillis();
                    // The double-tap window is the larger of 240 ms and the system timeout. Gaps
                    // under 60 ms do not count. For example, taps 150 ms apart form a double tap,
                    // while taps 500 ms apart make the second tap the new first tap.
                    long timeout = Math.max(240L, ViewConfiguration.getDoubleTapTimeout());
                    long elapsed = lastTapTime > 0L ? now - lastTapTime : 0L;
                    if (lastTapTime > 0L && elapsed >= 60L && elapsed <= timeout) {
                        // Clearing lastTapTime means a third quick tap starts a new pair rather
                        // than firing again.
                        lastTapTime = 0L;
                        ChromeListener tapListener = chromeListener;
                        if (tapListener != null) {
                            CaptureService tapService = ((ServiceChromeListener) tapListener).service;
                            tapService.onMiniMapDoubleTap();
                        }
                    } else {
                        lastTapTime = now;
                    }
                    // Every tap, including the second of a double tap, also performs a click.
                    super.performClick();
                }
                dragging = false;
                tapCancelled = false;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Chooses a finger that stays down: index 1 if index 0 lifted, otherwise index 0.
                // Re-basing both points on it means that finger must move past the slop again
                // before panning.
                pointer = event.getActionIndex() == 0 ? 1 : 0;
                if (pointer < event.getPointerCount()) {
                    lastTouchX = event.getX(pointer);
                    lastTouchY = event.getY(pointer);
                    downX = lastTouchX;
                    downY = lastTouchY;
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the parent and ends any drag without a tap or viewport
                // notification. lastTapTime is kept.
                getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                tapCancelled = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        // Runs the base click handling and always reports the click as handled.
        super.performClick();
        return true;
    }

    /**
     * Zooms while keeping the world point under the focus fixed. For example, with width 400,
     * offset 0, zoom going from 1 to 2 and focus at 300, relX is 100 and the new offset is
     * 300-200-200 = -100, so the point stays at 300. Changes below 0.0001 are ignored. With notify
     * false, nothing is saved.
     */
    public final void zoomAt(float focusX, float focusY, float nextZoom, boolean notify) {
        nextZoom = Math.max(1f, Math.min(20f, nextZoom));
        float prevZoom = zoomScale;
        if (Math.abs(nextZoom - prevZoom) < 0.0001f) return;
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        // Distance of the focus from the panned centre, expressed in unzoomed pixels.
        float relX = (focusX - cx - offsetX) / prevZoom;
        float relY = (focusY - cy - offsetY) / prevZoom;
        zoomScale = nextZoom;
        offsetX = focusX - cx - relX * nextZoom;
        offsetY = focusY - cy - relY * nextZoom;
        MapSnapshot current = snapshot;
        if (current != null && current.image != null) {
            clampOffset(computeViewport(current, getWidth(), getHeight()), getWidth(), getHeight());
        }
        invalidate();
        if (notify) notifyViewportChanged();
    }

    /**
     * Copies zoom and the follow flag into the service, then asks it to save and refresh. This
     * only works when the listener is a RelayMessageHandler; any other type makes the cast throw.
     */
    public final void notifyViewportChanged() {
        ViewportListener listener = viewportListener;
        if (listener != null) {
            float zoom = zoomScale;
            boolean follow = followSelf;
            CaptureService service = ((RelayMessageHandler) listener).service;
            service.minimapZoomScale = zoom;
            service.minimapFollowSelf.set(follow);
            service.saveMiniMapViewport();
            service.refreshMiniMap();
        }
    }

    /**
     * Recentres on the self player whether or not followSelf is set, then clamps. Does nothing
     * before layout or without a snapshot.
     */
    public final void refresh() {
        MapSnapshot current = snapshot;
        if (current == null || getWidth() <= 1 || getHeight() <= 1) return;
        Viewport viewport = computeViewport(current, getWidth(), getHeight());
        centerOnSelf(current, viewport, getWidth(), getHeight());
        if (current.image != null) clampOffset(viewport, getWidth(), getHeight());
        invalidate();
    }

    /**
     * Solves (p - c) * zoom + offset + c = c for the offset, so the self player's unzoomed screen
     * point ends up at the view centre after zoom. Without a self player, the offset is unchanged.
     */
    public final void centerOnSelf(MapSnapshot current, Viewport viewport, int width, int height) {
        MapPlayer me = null;
        Iterator iterator = current.players.iterator();
        while (iterator.hasNext()) {
            MapPlayer next = (MapPlayer) iterator.next();
            if (next.self) {
                me = next;
                break;
            }
        }
        if (me == null) return;
        offsetX = -((viewport.screenX(me.x) - width * 0.5f) * zoomScale);
        offsetY = -((viewport.screenY(me.z) - height * 0.5f) * zoomScale);
    }

    /**
     * Allows the pan up to half of the overflow. For example, a map 1200 px wide when zoomed, in a
     * 400 px view, gets ±400. A map no wider than the view gets 0 and stays centred.
     */
    public final void clampOffset(Viewport viewport, int width, int height) {
        if (width <= 1 || height <= 1) return;
        float maxX = Math.max(0f, ((viewport.right - viewport.left) * zoomScale - width) * 0.5f);
        float maxY = Math.max(0f, ((viewport.bottom - viewport.top) * zoomScale - height) * 0.5f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }

    /**
     * With an image, the world bounds are fitted inside a 5 dp padding, keeping the aspect ratio
     * and centring the result. For example, with density 2 (10 px padding), a 400x300 view and a
     * 1000x500 world, scale = min(380/1000, 280/500) = 0.38, giving 380x190 at left 10 and top 55.
     */
    public final Viewport computeViewport(MapSnapshot current, int width, int height) {
        float padding = dpToPx(5);
        MapImage mapImage = current.image;
        List players = current.players;
        if (mapImage != null) {
            float worldWidth = mapImage.maxX - mapImage.minX;
            float worldHeight = mapImage.maxZ - mapImage.minZ;
            float scale = Math.min((width - padding * 2f) / worldWidth, (height - padding * 2f) / worldHeight);
            float drawWidth = worldWidth * scale;
            float drawHeight = worldHeight * scale;
            float left = (width - drawWidth) * 0.5f;
            float top = (height - drawHeight) * 0.5f;
            return new Viewport(current.image.minX, current.image.maxX, current.image.minZ, current.image.maxZ, left, top, left + drawWidth, top + drawHeight);
        }
        MapPlayer me = null;
        Iterator iterator = players.iterator();
        while (iterator.hasNext()) {
            MapPlayer player = (MapPlayer) iterator.next();
            if (player.self) {
                me = player;
                break;
            }
        }
        // The centre is taken from the self player once and then kept, so later moves of the self
        // player do not shift it; centerOnSelf pans instead. Without a self player, the centre is
        // the average of all players and waypoints (0,0 if there are none). It is marked as not
        // from players, so a self player appearing later replaces it.
        if (me != null && (!centerKnown || !centerFromPlayers)) {
            centerX = me.x;
            centerY = me.z;
            centerKnown = true;
            centerFromPlayers = true;
        } else if (!centerKnown) {
            double sumX = 0.0;
            double sumZ = 0.0;
            int count = 0;
            Iterator playerIterator = players.iterator();
            while (playerIterator.hasNext()) {
                MapPlayer player = (MapPlayer) playerIterator.next();
                sumX += player.x;
                sumZ += player.z;
                count++;
            }
            Iterator waypointIterator = current.waypoints.iterator();
            while (waypointIterator.hasNext()) {
                MapWaypoint waypoint = (MapWaypoint) waypointIterator.next();
                sumX += waypoint.x;
                sumZ += waypoint.z;
                count++;
            }
            centerX = count > 0 ? (float) (sumX / count) : 0f;
            centerY = count > 0 ? (float) (sumZ / count) : 0f;
            centerKnown = true;
            centerFromPlayers = false;
        }
        // Without an image, the scale is fixed at 3 dp per world unit. For example, at density 2
        // this is 6 px per unit, and a 400 px view with 10 px padding spans 380/6/2 ≈ 31.7 units
        // on each side of the centre.
        float usableWidth = Math.max(1f, (float) width - padding * 2f);
        float usableHeight = Math.max(1f, (float) height - padding * 2f);
        float pixelsPerMeter = Math.max(1f, dpToPx(3));
        float halfWidthMeters = usableWidth / pixelsPerMeter * 0.5f;
        float halfHeightMeters = usableHeight / pixelsPerMeter * 0.5f;
        float minX = centerX - halfWidthMeters;
        float maxX = centerX + halfWidthMeters;
        float minZ = centerY - halfHeightMeters;
        float maxZ = centerY + halfHeightMeters;
        float screenLeft = padding;
        float screenTop = padding;
        return new Viewport(minX, maxX, minZ, maxZ, screenLeft, screenTop, width - padding, height - padding);
    }

    /**
     * The baseline sits at the view centre. This call leaves the shared fillPaint with centre
     * alignment and 12 dp text.
     */
    public final void drawCenteredMessage(Canvas canvas, int width, int height, String text) {
        fillPaint.setColor(Color.rgb(147, 160, 172));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setTextSize(dpToPx(12));
        canvas.drawText(text, width * 0.5f, height * 0.5f, fillPaint);
    }

    public final float dpToPx(float dp) {
        // For example, at density 2.75, 5 dp is 13.75 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Returns a remainder in the range 0 to modulus. For example, -130 mod 100 is -30, which
     * becomes 70. Non-finite input or a modulus of zero or less gives 0.
     */
    public static float positiveModulo(float value, float modulus) {
        if (!Float.isFinite(value) || !Float.isFinite(modulus) || modulus <= 0f) return 0f;
        float result = value % modulus;
        return result < 0f ? result + modulus : result;
    }

    /**
     * Groups 1 to 6 have fixed colours, and any other value is grey. Alpha is clamped to 0–255
     * before being combined with the colour.
     */
    public static int colorForCategory(int category, int alpha) {
        int color;
        switch (category) {
            case 1:
                color = Color.rgb(244, 92, 82);
                break;
            case 2:
                color = Color.rgb(88, 190, 241);
                break;
            case 3:
                color = Color.rgb(255, 210, 70);
                break;
            case 4:
                color = Color.rgb(151, 104, 221);
                break;
            case 5:
                color = Color.rgb(100, 205, 104);
                break;
            case 6:
                color = Color.rgb(229, 107, 183);
                break;
            default:
                color = Color.rgb(180, 188, 196);
        }
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }
}
