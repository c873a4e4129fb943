/*
 * Mutable display state for one buff, turned into JSON for the overlay UI. Strings start empty,
 * the color starts at a fixed hex value and order starts at Integer.MAX_VALUE.
 */
package app.overlay;

import app.binary.AppDataUtils;

import org.json.JSONObject;

public final class BuffView {
    public long buffId;
    public String name = "";
    public boolean active;
    public boolean cooldown;
    public boolean registered;
    public String stackText = "";
    public String stackCountText = "";
    public String remainingText = "";
    public double progress;
    public String color = "#7DB9FF";
    public int order = Integer.MAX_VALUE;
    public long lastSeenMs;
    public String title = "";
    public double maxProgress = Double.MAX_VALUE;
    public String characterName = "";

    public final JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("buffId", buffId);
            out.put("name", name == null ? "" : name);
            out.put("stackText", stackText);
            out.put("stackCountText", stackCountText == null ? "" : stackCountText);
            out.put("remainingText", remainingText);
            // Progress is clamped to 0..1, so 1.4 is written as 1 and -0.2 as 0.
            out.put("progress", Math.max(0d, Math.min(1d, progress)));
            // Booleans are written as the ints 1 and 0, not JSON true and false.
            out.put("isActive", active ? 1 : 0);
            out.put("isCooldown", cooldown ? 1 : 0);
            // The color passes through AppDataUtils.normalizeHexColor, so the JSON may differ from
            // the stored string.
            out.put("color", AppDataUtils.normalizeHexColor(color));
            out.put("order", order);
            out.put("lastSeenMs", lastSeenMs);
            out.put("registered", registered ? 1 : 0);
            out.put("characterName", characterName == null ? "" : characterName);
        } catch (Throwable ignored) {
        }
        return out;
    }
}
