/*
 * Holds one buff-tracking entry and parses it from JSON. Defaults and bounds are applied, so
 * stored settings with missing or out-of-range keys still produce a usable config.
 */
package app.binary;

import org.json.JSONObject;

public final class BuffConfig {
    public boolean enabled = true;
    public long buffId;
    public int durationSeconds;
    public int cooldownSeconds;
    public String cooldownStartMode = "immediate";
    public int order;
    public String buffName = "";
    public String displayName = "";
    public String displayColorHex = "#7DB9FF";
    public String characterName = "";

    /**
     * orderValue is only the fallback when the order key is missing. Both durations are clamped to
     * 0..86400 seconds, so 100000 becomes 86400 and -5 becomes 0. Any cooldownStartMode other than
     * after_buff_end, in any letter case, becomes immediate, and the colour is passed through
     * normalizeHexColor.
     */
    public static BuffConfig fromJson(JSONObject obj, int orderValue) {
        BuffConfig b = new BuffConfig();
        boolean enabled = false;
        b.buffId = obj.optLong("buffId", 0L);
        if (obj.optBoolean("enabled", true)) {
            enabled = true;
        }
        b.enabled = enabled;
        int durationCapped = Math.min(86400, obj.optInt("durationSeconds", 0));
        b.durationSeconds = Math.max(0, durationCapped);
        int cooldownCapped = Math.min(86400, obj.optInt("cooldownSeconds", 0));
        b.cooldownSeconds = Math.max(0, cooldownCapped);
        b.cooldownStartMode = "after_buff_end".equalsIgnoreCase(obj.optString("cooldownStartMode", "immediate")) ? "after_buff_end" : "immediate";
        b.order = obj.optInt("order", orderValue);
        b.buffName = obj.optString("buffName", "");
        b.displayName = obj.optString("displayName", "");
        String hex = obj.optString("displayColorHex", "#7DB9FF");
        b.displayColorHex = AppDataUtils.normalizeHexColor(hex);
        b.characterName = obj.optString("characterName", "");
        return b;
    }
}
