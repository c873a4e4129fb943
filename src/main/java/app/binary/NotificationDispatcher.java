/*
 * Shows the app's alerts. showAlert reads an event's settings from Prefs and, when alerts and the
 * event are switched on, shows an on-screen overlay window for the set duration (falling back to a
 * system notification when the window cannot be added) and plays the event's sound. When Discord
 * forwarding is on for the event and a session is stored, it also posts the alert to the server
 * through BackgroundTask kind 0. Each event uses its own display and sound settings only while
 * per-event settings are switched on and the event is not set to follow the global ones.
 */
package app.binary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.text.StringsKt;

public final class NotificationDispatcher {
    private static final String TAG = "NotificationDispatcher";
    private static final String CHANNEL_ID = "alerts";

    /**
     * Players that are still playing. Held here so that a player is not collected mid-sound; the
     * list is also the lock for every change to it, and the player listeners remove and release
     * a player when it ends or fails.
     */
    public final List<MediaPlayer> activePlayers = new ArrayList<>();
    /** Adds and removes the overlay windows; ViewRemoveRunnable removes containers through it. */
    public final WindowManager windowManager;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The overlay showing for each tag; touched on the main thread only. */
    private final HashMap<String, OverlayWindowHolder> overlays = new HashMap<>();

    /**
     * Keeps the application context of the given one, so windows, sounds and notifications
     * outlive the activity that made the dispatcher.
     */
    public NotificationDispatcher(Context context) {
        this.context = context.getApplicationContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows one alert for the event. Nothing shows or sounds on this device when alerts are off
     * ("enabled") or the event's local switch is off; the overlay is posted to the main thread and
     * the sound plays only when sound is on for the event. Independently of the local switch, the
     * alert goes to Discord when alerts, Discord forwarding ("discord_enabled") and the event's
     * Discord switch are on and a session is stored.
     */
    public void showAlert(String eventKey, String title, String message) {
        Context ctx = this.context;
        String key = Prefs.normalizeKey(eventKey);
        SharedPreferences prefs = Prefs.getPrefs(ctx);
        if (!prefs.getBoolean("enabled", true)) {
            return;
        }
        if (Prefs.isLocalEnabled(ctx, key)) {
            this.mainHandler.post(new NotificationShowTask(this, title, message, key));
            if (Prefs.usesPerEventSound(ctx, key)) {
                if (Prefs.isEventSoundEnabled(ctx, key)) {
                    playSound(Prefs.getEventSoundType(ctx, key), Prefs.getEventCustomSoundUri(ctx, key), Prefs.getEventVolume(ctx, key), false);
                }
            } else if (prefs.getBoolean("sound_enabled", false)) {
                playSound(Prefs.getDefaultSoundType(ctx), prefs.getString("custom_sound_uri", ""), Prefs.getDefaultVolume(ctx), false);
            }
        }
        if (prefs.getBoolean("discord_enabled", false) && prefs.getBoolean("discord_" + key, true)) {
            SessionInfo session = loadSession();
            if (session != null) {
                new Thread(new BackgroundTask(this, session, key, SnapshotManager.characterName, title, message, UUID.randomUUID().toString())).start();
            }
        }
    }

    /**
     * Adds an overlay window with the title and body, styled by the tag's event settings
     * (position, size, background and text opacity), and takes it down after the event's
     * duration. A window already showing for the same tag is taken down. Runs on the main thread;
     * a window manager that refuses the window throws to the caller.
     */
    public void showOverlay(String title, String body, String tag) {
        Context ctx = this.context;
        String key = Prefs.normalizeKey(tag);
        boolean perEvent = Prefs.usesPerEventSound(ctx, key);
        String position = perEvent ? Prefs.getEventPosition(ctx, key) : Prefs.getDefaultPosition(ctx);
        int sizePercent = perEvent ? Prefs.getEventSizePercent(ctx, key) : Prefs.getDefaultSizePercent(ctx);
        int backgroundOpacity = perEvent ? Prefs.getEventBackgroundOpacity(ctx, key) : Prefs.getBackgroundOpacity(ctx);
        int textOpacity = perEvent ? Prefs.getEventTextOpacity(ctx, key) : Prefs.getDefaultTextOpacity(ctx);
        int durationSeconds = perEvent ? Prefs.getEventDurationSeconds(ctx, key) : Prefs.getDurationSeconds(ctx);
        float scale = sizePercent / 100f;
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(12 * density * scale);
        container.setPadding(padding, padding * 2 / 3, padding, padding * 2 / 3);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(backgroundOpacity * 255 / 100, 24, 26, 32));
        background.setCornerRadius(10 * density * scale);
        container.setBackground(background);
        int textColor = Color.argb(textOpacity * 255 / 100, 255, 255, 255);
        int maxWidth = Math.round(300 * density * scale);
        TextView titleView = new TextView(ctx);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * scale);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxWidth(maxWidth);
        container.addView(titleView);
        TextView bodyView = new TextView(ctx);
        bodyView.setText(body);
        bodyView.setTextColor(textColor);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * scale);
        bodyView.setMaxWidth(maxWidth);
        container.addView(bodyView);

        // Not focusable and not touchable, so the game under the window keeps every touch.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        switch (position) {
            case "top_left":
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case "top_right":
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case "bottom_left":
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            default:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        int margin = Math.round(16 * density);
        params.x = margin;
        params.y = margin;

        OverlayWindowHolder holder = new OverlayWindowHolder(key, container, params);
        holder.handle = new ViewRemoveRunnable(this, holder, 0);
        this.windowManager.addView(container, params);
        OverlayWindowHolder previous = this.overlays.put(key, holder);
        if (previous != null) {
            dismissOverlay(previous);
        }
        this.mainHandler.postDelayed(holder.handle, durationSeconds * 1000L);
    }

    /**
     * Takes an overlay down: forgets it for its tag, cancels its timed removal and fades it out,
     * after which ViewRemoveRunnable mode 1 removes its container from the window manager.
     */
    public void dismissOverlay(OverlayWindowHolder holder) {
        this.overlays.remove(holder.tag, holder);
        this.mainHandler.removeCallbacks(holder.handle);
        holder.container.animate().alpha(0f).setDuration(200L).withEndAction(new ViewRemoveRunnable(this, holder, 1));
    }

    /**
     * Posts a system notification with the title and body; a later one with the same tag replaces
     * it. The channel has no sound of its own, as the dispatcher plays the alert's sound itself.
     */
    public void showSystemNotification(String title, String body, String tag) {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, UiStrings.lookup("알림"), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this.context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .build();
        manager.notify(tag, 1, notification);
    }

    /**
     * Plays a sound type from Prefs ("none" plays nothing; "sound1".."sound10" are the app's raw
     * sounds of those names; "custom" is the picked file at customUri) at volume percent. A sound
     * that cannot be played is logged, or reported when test is set (the preview button), so the
     * user learns that the chosen sound does not play.
     */
    public void playSound(String type, String customUri, int volume, boolean test) {
        String sound = Prefs.normalizeSoundType(type);
        if ("none".equals(sound)) {
            return;
        }
        Uri source = "custom".equals(sound)
                ? Uri.parse(trimOrEmpty(customUri))
                : Uri.parse("android.resource://" + this.context.getPackageName() + "/raw/" + sound);
        MediaPlayer player = new MediaPlayer();
        synchronized (this.activePlayers) {
            this.activePlayers.add(player);
        }
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this.context, source);
            float level = volume / 100f;
            player.setVolume(level, level);
            player.setOnCompletionListener(new PlayerCompletionListener(this));
            player.setOnErrorListener(new PlayerErrorListener(this));
            player.prepare();
            player.start();
        } catch (Throwable e) {
            synchronized (this.activePlayers) {
                this.activePlayers.remove(player);
            }
            player.release();
            String text = "알림음 재생 실패: " + e.getClass().getSimpleName();
            if (test) {
                reportError(text);
            } else {
                log(text);
            }
        }
    }

    /** Writes a line to the app's log. */
    public void log(String message) {
        Log.i(TAG, message);
    }

    /** Logs a failure and shows it to the user in a toast; callable from any thread. */
    public void reportError(String message) {
        Log.w(TAG, message);
        this.mainHandler.post(() -> Toast.makeText(this.context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Turns a failure text into the code it is compared by: trimmed and lowercased, so that
     * " Discord_Not_Linked" reads "discord_not_linked". Null gives "".
     */
    public static String normalize(String text) {
        return trimOrEmpty(text).toLowerCase(Locale.ROOT);
    }

    /** The trimmed text, or "" for null. */
    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    // The stored session, read the way the other session users read it; null without a token.
    private SessionInfo loadSession() {
        SharedPreferences sessionPrefs = this.context.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), Context.MODE_PRIVATE);
        String token = sessionPrefs.getString("session_token", "");
        if (token == null || StringsKt.isBlank(token)) {
            return null;
        }
        String displayName = sessionPrefs.getString("display_name", "");
        String email = sessionPrefs.getString("email", "");
        return new SessionInfo(token, displayName == null ? "" : displayName, email == null ? "" : email, sessionPrefs.getLong("user_id", 0L));
    }
}
