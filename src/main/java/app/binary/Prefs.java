/*
 * Stores and reads notification display and sound settings in one private SharedPreferences file
 * whose name comes from RegionConfig.regionSuffix. Each per-event setting is saved under a fixed
 * prefix plus the normalized event key. Its getter falls back to the matching global setting when
 * no per-event value exists, so the global values act as defaults for every event. Every integer
 * is clamped to the same range on write and on read, and every string passes through a normalizer,
 * so callers never see out-of-range values even if stored data is off. Label helpers map
 * normalized codes to UI text through UiStrings.
 */
package app.binary;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.Locale;

public abstract class Prefs {

    /**
     * Unmodifiable, so callers cannot add or remove event keys; the values are the lowercase keys
     * that normalizeKey produces and eventLabel recognizes.
     */
    public static final java.util.List eventTypes = java.util.Collections.unmodifiableList(
            java.util.Arrays.asList("party_invite", "whisper", "dungeon_clear", "processing_complete", "soul_stream_complete", "gather_search_complete", "stella_pick", "golden_merchant_cat", "keyword"));
    /**
     * Same four names that isKeywordChannelEnabled normalizes channel keys to.
     */
    public static final java.util.List channelTypes = java.util.Collections.unmodifiableList(
            java.util.Arrays.asList("normal", "world", "region", "guild"));

    /**
     * Trims and lowercases, then returns a known token unchanged; anything else (null, empty,
     * "sound11") becomes "sound1". Example: " Sound3 " gives "sound3".
     */
    public static String normalizeSoundType(String value) {
        String str = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (str) {
            case "none":
            case "sound1":
            case "sound2":
            case "sound3":
            case "sound4":
            case "sound5":
            case "sound6":
            case "sound7":
            case "sound8":
            case "sound9":
            case "sound10":
            case "custom":
                return str;
            default:
                return "sound1";
        }
    }

    /**
     * Unknown and missing values normalize to "bottom_right", so the default branch also serves
     * bottom_right itself.
     */
    public static String positionLabel(String value) {
        switch (normalizePosition(value)) {
            case "top_right": return UiStrings.lookup("\uC6B0\uC0C1\uB2E8");
            case "top_left": return UiStrings.lookup("\uC88C\uC0C1\uB2E8");
            case "bottom_left": return UiStrings.lookup("\uC88C\uD558\uB2E8");
            default: return UiStrings.lookup("\uC6B0\uD558\uB2E8");
        }
    }

    /**
     * Every accessor goes through here, so all keys share one private file per region suffix.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(
                RegionConfig.regionSuffix("laymini_notifications"),
                Context.MODE_PRIVATE);
    }

    /**
     * Both "table" and any unrecognized value reach the same label, because normalizeTargetType
     * maps unknowns to "table".
     */
    public static String targetLabel(String value) {
        switch (normalizeTargetType(value)) {
            case "table": return UiStrings.lookup("\uC81C\uC791\uB300\uB9C8\uB2E4");
            case "item": return UiStrings.lookup("\uC544\uC774\uD15C\uB9C8\uB2E4");
            case "all_tables": return UiStrings.lookup("\uC804\uCCB4 \uC81C\uC791\uB300");
            default: return UiStrings.lookup("\uC81C\uC791\uB300\uB9C8\uB2E4");
        }
    }

    /**
     * Each setter writes a single key with apply(), which updates memory at once and writes to
     * disk later. Values use the same bounds as the getter, so 5 is stored as 15.
     */
    public static void setEventBackgroundOpacity(Context ctx, String key, int value) {
        getPrefs(ctx).edit()
                .putInt("event_background_opacity_percent_" + normalizeKey(key), clamp(value, 15, 100))
                .apply();
    }

    /**
     * Inline clamp to 2..10 seconds, matching getEventDurationSeconds; 30 is stored as 10.
     */
    public static void setEventDuration(Context ctx, String key, int value) {
        getPrefs(ctx).edit()
                .putInt("event_duration_seconds_" + normalizeKey(key), Math.max(2, Math.min(10, value)))
                .apply();
    }

    /**
     * An invalid position is stored as "bottom_right", not left unset, so it overrides the global
     * default instead of falling back to it.
     */
    public static void setEventPosition(Context ctx, String key, String value) {
        getPrefs(ctx).edit()
                .putString("event_position_" + normalizeKey(key), normalizePosition(value))
                .apply();
    }

    /**
     * Bounded to 70..160 percent, the same range getDefaultSizePercent uses.
     */
    public static void setEventSize(Context ctx, String key, int value) {
        getPrefs(ctx).edit()
                .putInt("event_size_percent_" + normalizeKey(key), clamp(value, 70, 160))
                .apply();
    }

    /**
     * Returns false for a blank item code or an empty list. Otherwise it compares trimmed entries
     * case-insensitively and skips nulls. Entries are cast to String. Example: "abc" matches " ABC
     * ".
     */
    public static boolean isInFilter(NamedLists filter, String itemCode) {
        java.util.List list = filter.values;
        String val = itemCode == null ? "" : itemCode.trim();
        if (val.isEmpty() || list.isEmpty()) return false;
        for (Object entry : list) {
            if (entry != null && val.equalsIgnoreCase(((String) entry).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once written, this value takes precedence over the global "sound_enabled" in
     * isEventSoundEnabled.
     */
    public static void setEventSoundEnabled(Context ctx, String key, boolean value) {
        getPrefs(ctx).edit()
                .putBoolean("event_sound_enabled_" + normalizeKey(key), value)
                .apply();
    }

    public static void setEventSoundType(Context ctx, String key, String value) {
        getPrefs(ctx).edit()
                .putString("event_sound_type_" + normalizeKey(key), normalizeSoundType(value))
                .apply();
    }

    public static void setEventTextOpacity(Context ctx, String key, int value) {
        getPrefs(ctx).edit()
                .putInt("event_text_opacity_percent_" + normalizeKey(key), clamp(value, 15, 100))
                .apply();
    }

    /**
     * While this is unset, isEventUseGlobal reads true, so usesPerEventSound stays false until
     * this is set to false.
     */
    public static void setEventUseGlobal(Context ctx, String key, boolean value) {
        getPrefs(ctx).edit()
                .putBoolean("event_use_global_" + normalizeKey(key), value)
                .apply();
    }

    /**
     * Volume may be 0, unlike the opacities, whose floor is 15.
     */
    public static void setEventVolume(Context ctx, String key, int value) {
        getPrefs(ctx).edit()
                .putInt("event_volume_percent_" + normalizeKey(key), clamp(value, 0, 100))
                .apply();
    }

    /**
     * "sound1" and unrecognized values share the default branch, which formats the same pattern
     * with 1. "none" and "custom" use lookup instead of format.
     */
    public static String soundTypeLabel(String soundType) {
        switch (normalizeSoundType(soundType)) {
            case "none": return UiStrings.lookup("\uC5C6\uC74C");
            case "sound2": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 2);
            case "sound3": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 3);
            case "sound4": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 4);
            case "sound5": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 5);
            case "sound6": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 6);
            case "sound7": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 7);
            case "sound8": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 8);
            case "sound9": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 9);
            case "sound10": return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 10);
            case "custom": return UiStrings.lookup("\uCEE4\uC2A4\uD140");
            default: return UiStrings.format("\uC54C\uB9BC\uC74C {0}", 1);
        }
    }

    /**
     * Needs both the global switch (default false) and an event not marked use-global (default
     * true), so with no stored prefs it returns false.
     */
    public static boolean usesPerEventSound(Context ctx, String key) {
        return getPrefs(ctx).getBoolean("use_per_event_display_sound", false)
                && !isEventUseGlobal(ctx, key);
    }

    /**
     * A null or blank needle returns false rather than matching every source, which contains("")
     * would do. Both sides are lowercased with Locale.ROOT.
     */
    public static boolean containsIgnoreCase(String source, String needle) {
        if (needle == null) return false;
        String trimmed = needle.trim();
        if (trimmed.isEmpty()) return false;
        return source.toLowerCase(Locale.ROOT).contains(trimmed.toLowerCase(Locale.ROOT));
    }

    /**
     * Default 95 percent when unset.
     */
    public static int getBackgroundOpacity(Context ctx) {
        return clamp(getPrefs(ctx).getInt("background_opacity_percent", 95), 15, 100);
    }

    /**
     * Default 4 seconds; stored values outside 2..10 are clamped on read.
     */
    public static int getDurationSeconds(Context ctx) {
        int seconds = getPrefs(ctx).getInt("duration_seconds", 4);
        return Math.max(2, Math.min(10, seconds));
    }

    /**
     * The fallback is the already clamped global opacity, and the per-event value is clamped
     * again, so old out-of-range entries are still bounded.
     */
    public static int getEventBackgroundOpacity(Context ctx, String key) {
        return clamp(getPrefs(ctx).getInt(
                "event_background_opacity_percent_" + normalizeKey(key),
                getBackgroundOpacity(ctx)), 15, 100);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Chain: per-event seconds, else global seconds (default 4), always within 2..10.
     */
    public static int getEventDurationSeconds(Context ctx, String key) {
        return Math.max(2, Math.min(10, getPrefs(ctx).getInt(
                "event_duration_seconds_" + normalizeKey(key),
                getDurationSeconds(ctx))));
    }

    /**
     * Chain: per-event position, else global "position", else "bottom_right", normalized at the
     * end.
     */
    public static String getEventPosition(Context ctx, String key) {
        return normalizePosition(getPrefs(ctx).getString(
                "event_position_" + normalizeKey(key),
                getDefaultPosition(ctx)));
    }

    public static int getEventSizePercent(Context ctx, String key) {
        return clamp(getPrefs(ctx).getInt(
                "event_size_percent_" + normalizeKey(key),
                getDefaultSizePercent(ctx)), 70, 160);
    }

    /**
     * A whitespace-only per-event URI counts as missing and falls back to "custom_sound_uri",
     * whose default is "", so the result can be empty. A non-blank value is returned untrimmed.
     */
    public static String getEventCustomSoundUri(Context ctx, String key) {
        String val = getPrefs(ctx).getString("event_custom_sound_uri_" + normalizeKey(key), "");
        return (val != null && !val.trim().isEmpty()) ? val : getPrefs(ctx).getString("custom_sound_uri", "");
    }

    public static String getDefaultPosition(Context ctx) {
        return normalizePosition(getPrefs(ctx).getString("position", "bottom_right"));
    }

    /**
     * Default 100 percent, the base for every per-event size.
     */
    public static int getDefaultSizePercent(Context ctx) {
        return clamp(getPrefs(ctx).getInt("size_percent", 100), 70, 160);
    }

    /**
     * Default "sound1"; stored unknown tokens also read as "sound1".
     */
    public static String getDefaultSoundType(Context ctx) {
        return normalizeSoundType(getPrefs(ctx).getString("sound_type", "sound1"));
    }

    /**
     * Default 88 percent.
     */
    public static int getDefaultTextOpacity(Context ctx) {
        return clamp(getPrefs(ctx).getInt("text_opacity_percent", 88), 15, 100);
    }

    /**
     * Default 70 percent.
     */
    public static int getDefaultVolume(Context ctx) {
        return clamp(getPrefs(ctx).getInt("volume_percent", 70), 0, 100);
    }

    /**
     * Per-event flag falls back to global "sound_enabled", which defaults to false.
     */
    public static boolean isEventSoundEnabled(Context ctx, String key) {
        return getPrefs(ctx).getBoolean("event_sound_enabled_" + normalizeKey(key),
                getPrefs(ctx).getBoolean("sound_enabled", false));
    }

    public static int getEventVolume(Context ctx, String key) {
        return clamp(getPrefs(ctx).getInt("event_volume_percent_" + normalizeKey(key),
                getDefaultVolume(ctx)), 0, 100);
    }

    public static int getEventTextOpacity(Context ctx, String key) {
        return clamp(getPrefs(ctx).getInt("event_text_opacity_percent_" + normalizeKey(key),
                getDefaultTextOpacity(ctx)), 15, 100);
    }

    /**
     * Chain: per-event type, else global type, else "sound1".
     */
    public static String getEventSoundType(Context ctx, String key) {
        return normalizeSoundType(getPrefs(ctx).getString(
                "event_sound_type_" + normalizeKey(key),
                getDefaultSoundType(ctx)));
    }

    /**
     * Defaults to true, so events follow global settings until set otherwise.
     */
    public static boolean isEventUseGlobal(Context ctx, String key) {
        return getPrefs(ctx).getBoolean("event_use_global_" + normalizeKey(key),
                true);
    }

    /**
     * "server" is an alias for "world"; null, blank, "normal" and any unknown name map to
     * "normal". Every channel is enabled when unset. Example: " Guild " reads
     * "keyword_channel_guild".
     */
    public static boolean isKeywordChannelEnabled(ContextWrapper ctx, String channelKey) {
        String key = channelKey == null ? "" : channelKey.trim().toLowerCase(Locale.ROOT);
        if ("server".equals(key)) key = "world";
        else if (!"world".equals(key) && !"region".equals(key) && !"guild".equals(key)) key = "normal";
        return getPrefs(ctx).getBoolean("keyword_channel_" + key, true);
    }

    /**
     * Three event keys are off by default and all others on. The key is "local_" plus the
     * normalized key.
     */
    public static boolean isLocalEnabled(Context ctx, String key) {
        String k = normalizeKey(key);
        SharedPreferences pref = getPrefs(ctx);
        String prefKey = "local_" + k;
        switch (normalizeKey(k)) {
            case "whisper":
            case "dungeon_clear":
            case "processing_complete":
                return pref.getBoolean(prefKey, false);
            default:
                return pref.getBoolean(prefKey, true);
        }
    }

    /**
     * Null, empty and unknown types all get the generic label.
     */
    public static String eventLabel(String type) {
        switch (normalizeKey(type)) {
            case "party_invite": return UiStrings.lookup("\uD30C\uD2F0 \uCD08\uB300");
            case "whisper": return UiStrings.lookup("\uADD3\uC18D\uB9D0");
            case "dungeon_clear": return UiStrings.lookup("\uD074\uB9AC\uC5B4");
            case "gather_search_complete": return UiStrings.lookup("\uCC44\uC9D1 \uC644\uB8CC");
            case "processing_complete": return UiStrings.lookup("\uAC00\uACF5 \uC644\uB8CC");
            case "soul_stream_complete": return UiStrings.lookup("\uC18C\uC6B8\uC2A4\uD2B8\uB9BC \uC644\uB8CC");
            case "stella_pick": return UiStrings.lookup("\uC2A4\uD154\uB77C\uD53D");
            case "golden_merchant_cat": return UiStrings.lookup("\uD669\uAE08 \uACE0\uC591\uC774 \uC0C1\uC778 \uB4F1\uC7A5");
            case "keyword": return UiStrings.lookup("\uD0A4\uC6CC\uB4DC \uCC44\uD305");
            default: return UiStrings.lookup("\uC54C\uB9BC");
        }
    }

    /**
     * Null becomes "", so a null key reads and writes bare prefixes such as "event_size_percent_".
     */
    public static String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Three corner names pass through; everything else, including null, is "bottom_right".
     */
    public static String normalizePosition(String value) {
        String str = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (str) {
            case "top_right":
            case "top_left":
            case "bottom_left":
                return str;
            default:
                return "bottom_right";
        }
    }

    /**
     * Only "table", "item" and "all_tables" survive; everything else is "table".
     */
    public static String normalizeTargetType(String value) {
        String str = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (str) {
            case "table":
            case "item":
            case "all_tables":
                return str;
            default:
                return "table";
        }
    }
}
