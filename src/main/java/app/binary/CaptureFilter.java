/*
 * Test used to pick stale or matching capture entries, one rule per mode, all measured against the
 * single value given at construction. That value is a time in the age modes and an id in the match
 * modes. Most modes only read the element, but mode 9 also trims the queue it inspects.
 */
package app.binary;

import app.overlay.CachedEntry;
import app.overlay.ExpiringEntry;
import app.overlay.TimingRecord;
import app.overlay.OwnedEntry;
import app.overlay.QueuedEvent;
import app.overlay.TimedSample;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.Predicate;

public final class CaptureFilter implements Predicate {
    public final int mode;
    public final long value;

    public CaptureFilter(int mode, long value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final boolean test(Object obj) {
        long j = this.value;
        switch (mode) {
            case 0:
                // True when the stored value lags j by more than 24000; for example, j 30000 and
                // value 5000 give a gap of 25000, which passes.
                return j - ((Long) ((Map.Entry) obj).getValue()).longValue() > 24000L;
            case 1: {
                Long l = (Long) obj;
                // Modes 1, 2, 4 and 5 share this rule: null, zero, negative ids and j itself are
                // rejected.
                return l != null && l.longValue() > 0L && l.longValue() != j;
            }
            case 2: {
                Long l = (Long) obj;
                return l != null && l.longValue() > 0L && l.longValue() != j;
            }
            case 3: {
                Map.Entry entry = (Map.Entry) obj;
                CachedEntry cached = (CachedEntry) entry.getValue();
                // A missing cache entry counts as stale, and so does one updated more than 180000
                // ms before j.
                return cached == null || j - cached.updatedAtMs > 180000L;
            }
            case 4: {
                Long l = (Long) obj;
                return l != null && l.longValue() > 0L && l.longValue() != j;
            }
            case 5: {
                Long l = (Long) obj;
                return l != null && l.longValue() > 0L && l.longValue() != j;
            }
            case 6: {
                Map.Entry entry = (Map.Entry) obj;
                return ((Long) entry.getValue()).longValue() < j;
            }
            case 7: {
                Map.Entry entry = (Map.Entry) obj;
                return ((Long) entry.getKey()).longValue() < j;
            }
            case 8: {
                Map.Entry entry = (Map.Entry) obj;
                // The gap is absolute, so samples more than 5000 ms ahead of j match as well as
                // old ones.
                return Math.abs(j - ((TimedSample) entry.getValue()).timestampMs) > 5000L;
            }
            case 9: {
                Map.Entry entry = (Map.Entry) obj;
                ArrayDeque queue = (ArrayDeque) entry.getValue();
                // With j 10000 and events at 3000, 6000 and 9000, the first event is dropped and
                // trimming stops at 6000, so the test returns false; a null or empty queue matches
                // at once.
                if (queue != null && !queue.isEmpty()) {
                    // Drop events from the front until one lies within 5 seconds of the reference time.
                    while (!queue.isEmpty()) {
                        QueuedEvent event = (QueuedEvent) queue.peekFirst();
                        if (event != null && Math.abs(j - event.timestampMs) <= 5000L) {
                            break;
                        }
                        queue.pollFirst();
                    }
                    return queue.isEmpty();
                }
                return true;
            }
            case 10: {
                Map.Entry entry = (Map.Entry) obj;
                return entry.getValue() == null || j - ((QueuedEvent) entry.getValue()).timestampMs > 12000L;
            }
            case 11:
                return ((OwnedEntry) ((Map.Entry) obj).getValue()).ownerId == j;
            case 12:
                return ((Long) ((Map.Entry) obj).getValue()).longValue() == j;
            case 13: {
                TimingRecord link = (TimingRecord) obj;
                // A link matches on either side, so one id selects every link that names it.
                return link.startMs == j || link.endMs == j;
            }
            case 14:
                // The test is strictly greater than, so an entry whose expiry equals j does not
                // match yet.
                return j > ((ExpiringEntry) obj).expiresAtMs;
            default:
                return j - ((TimingRecord) obj).durationMs > 5000L;
        }
    }
}
