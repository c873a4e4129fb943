/*
 * Immutable, normalized result for one mapped process. Null strings become empty, the comment is
 * trimmed and displayName goes through CaptureService.powerText. The entries list is copied into
 * an unmodifiable list. The short constructor gives a result with no position, no entries, an
 * inactive state and an empty comment.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MergedMapResult {
    public final long id;
    public final String processName;
    public final String packageName;
    public final String displayName;
    public final int uid;
    public final float startX;
    public final float startY;
    public final float scale;
    public final boolean hasPosition;
    public final List entries;
    public final boolean active;
    public final String comment;
    public final JSONObject extras;

    public MergedMapResult(long id, String processName, String packageName, String displayName, int uid) {
        // The NaN coordinates alone would force hasPosition to false even if the flag were true.
        this(id, processName, packageName, displayName, uid, Float.NaN, Float.NaN, Float.NaN, false, 0L, 0L, 0L, 0L, Collections.emptyList(), false, "", null);
    }

    public MergedMapResult(long id, String processName, String packageName, String displayName, int uid, float startX, float startY, float scale, boolean hasPosition, long totalBus, long totalComplete, long peakCount, long totalPrepare, List entries, boolean active, String comment, JSONObject extras) {
        this.id = id;
        this.processName = processName == null ? "" : processName;
        this.packageName = packageName == null ? "" : packageName;
        this.displayName = CaptureService.powerText((String)displayName);
        this.uid = uid;
        this.startX = startX;
        this.startY = startY;
        this.scale = scale;
        // Needs the flag and finite coordinates together: a NaN startX gives false whatever
        // hasPosition was passed.
        this.hasPosition = hasPosition && Float.isFinite(startX) && Float.isFinite(startY);
        // The copy means later changes to the caller's list never show through, and the wrapper
        // makes the stored list read-only.
        this.entries = entries == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(entries));
        this.active = active;
        this.comment = comment == null ? "" : comment.trim();
        this.extras = extras;
    }
}
