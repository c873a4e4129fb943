/*
 * Predicate over map entries whose behaviour is fixed by the constructor used. Mode 0 is run with
 * a time cutoff over PacketState entries and returns true for entries to remove. Before an entry
 * is dropped, its totals are added into service.resourceStates. Mode 1 matches Relation entries
 * that involve a given id or share a group with a given entity.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

import java.util.Map;
import java.util.function.Predicate;

public final class CacheEntryFilter implements Predicate {
    public final int kind;
    public final long threshold;
    public final Object target;

    /**
     * Mode 1: threshold holds the id to match and target holds the entity, which may be null.
     */
    public CacheEntryFilter(long selfId, MapEntity entity) {
        this.kind = 1;
        this.threshold = selfId;
        this.target = entity;
    }

    /**
     * Mode 0: threshold is the current time in milliseconds, used for every expiry check.
     */
    public CacheEntryFilter(CaptureService service, long cutoff) {
        this.kind = 0;
        this.target = service;
        this.threshold = cutoff;
    }

    @Override
    public final boolean test(Object arg) {
        int i = kind;
        long l = threshold;
        Object t = target;
        Object u = arg;
        switch (i) {
            case 0: {
                CaptureService service = (CaptureService) t;
                PacketState value = (PacketState) ((Map.Entry) u).getValue();
                boolean remove = true;
                // A null value is always removed.
                if (value != null) {
                    // Expired suppression is cleared even when the entry is kept.
                    if (value.suppressed && value.suppressedUntil <= l) {
                        value.suppressed = false;
                        value.suppressedUntil = 0L;
                    }
                    if (value.pinned || value.holdUntil > l) {
                        remove = false;
                    } else {
                        // Entries updated within the last five minutes are kept.
                        if (l - value.lastUpdate <= 300000L) {
                            remove = false;
                        }
                        // Only stale entries with positive owner and type ids and some nonzero
                        // data are added in before removal.
                        if (remove && value.ownerId > 0L && value.typeId > 0L) {
                            // Negative amounts clamp to 0: a peak of -5 with a current amount of 3
                            // gives 3.
                            long max = Math.max(0L, Math.max(value.peakAmount, value.currentAmount));
                            if (!(value.totalValue <= 0.0) || value.count > 0 || max != 0L) {
                                // For example, owner 12 and type 7 give the key "12|7", so stale
                                // entries for the same pair add into one ResourceState.
                                String key = value.ownerId + "|" + value.typeId;
                                ResourceState state = (ResourceState) service.resourceStates.computeIfAbsent(key, new ValueMapper(2));
                                state.usedBytes = value.ownerId;
                                state.totalBytes = value.typeId;
                                // The amount keeps the larger of the two, while value and count
                                // are summed with negatives treated as 0.
                                state.updatedMs = Math.max(state.updatedMs, max);
                                state.load += Math.max(0.0, value.totalValue);
                                state.retries += Math.max(0, value.count);
                            }
                        }
                    }
                }
                return remove;
            }
        }
        MapEntity entity = (MapEntity) t;
        Relation relation = (Relation) ((Map.Entry) u).getValue();
        // With a null entity, only a match on either id counts.
        return relation.firstId == l || relation.secondId == l
                || (entity != null && entity.category == 2 && entity.groupId == relation.groupId);
    }
}
