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
    public final boolean test(Object element) {
        long reference = this.value;
        switch (mode) {
            case 0:
                // True when the stored value lags reference by more than 24000; for example,
                // reference 30000 and value 5000 give a gap of 25000, which passes.
                return reference - ((Long) ((Map.Entry) element).getValue()).longValue() > 24000L;
            case 1: {
                Long id = (Long) element;
                // Modes 1, 2, 4 and 5 share this rule: null, zero, negative ids and reference
                // itself are rejected.
                return id != null && id.longValue() > 0L && id.longValue() != reference;
            }
            case 2: {
                Long id = (Long) element;
                return id != null && id.longValue() > 0L && id.longValue() != reference;
            }
            case 3: {
                Map.Entry entry = (Map.Entry) element;
                CachedEntry cached = (CachedEntry) entry.getValue();
                // A missing cache entry counts as stale, and so does one updated more than 180000
                // ms before reference.
                return cached == null || reference - cached.updatedAtMs > 180000L;
            }
            case 4: {
                Long id = (Long) element;
                return id != null && id.longValue() > 0L && id.longValue() != reference;
            }
            case 5: {
                Long id = (Long) element;
                return id != null && id.longValue() > 0L && id.longValue() != reference;
            }
            case 6: {
                Map.Entry entry = (Map.Entry) element;
                return ((Long) entry.getValue()).longValue() < reference;
            }
            case 7: {
                Map.Entry entry = (Map.Entry) element;
                return ((Long) entry.getKey()).longValue() < reference;
            }
            case 8: {
                Map.Entry entry = (Map.Entry) element;
                // The gap is absolute, so samples more than 5000 ms ahead of reference match as
                // well as old ones.
                return Math.abs(reference - ((TimedSample) entry.getValue()).timestampMs) > 5000L;
            }
            case 9: {
                Map.Entry entry = (Map.Entry) element;
                ArrayDeque queue = (ArrayDeque) entry.getValue();
                // With reference 10000 and events at 3000, 6000 and 9000, the first event is
                // dropped and trimming stops at 6000, so the test returns false; a null or empty
                // queue matches at once.
                if (queue != null && !queue.isEmpty()) {
                    // Drop events from the front until one lies within 5 seconds of the reference time.
                    while (!queue.isEmpty()) {
                        QueuedEvent event = (QueuedEvent) queue.peekFirst();
                        if (event != null && Math.abs(reference - event.timestampMs) <= 5000L) {
                            break;
                        }
                        queue.pollFirst();
                    }
                    return queue.isEmpty();
                }
                return true;
            }
            case 10: {
                Map.Entry entry = (Map.Entry) element;
                return entry.getValue() == null || reference - ((QueuedEvent) entry.getValue()).timestampMs > 12000L;
            }
            case 11:
                return ((OwnedEntry) ((Map.Entry) element).getValue()).ownerId == reference;
            case 12:
                return ((Long) ((Map.Entry) element).getValue()).longValue() == reference;
            case 13: {
                TimingRecord link = (TimingRecord) element;
                // A link matches on either side, so one id selects every link that names it.
                return link.startMs == reference || link.endMs == reference;
            }
            case 14:
                // The test is strictly greater than, so an entry whose expiry equals reference
                // does not match yet.
                return reference > ((ExpiringEntry) element).expiresAtMs;
            default:
                return reference - ((TimingRecord) element).durationMs > 5000L;
        }
    }
}
