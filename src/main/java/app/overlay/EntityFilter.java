/*
 * Matches board records of one entity, source and mark, which MinimapTracker removes before it
 * stores a newer one. Built with (entity, source, mark) it tests TimingRecords of the action log:
 * the same entity (startMs), source (endMs) and mark (count). Built with (mark, entity, source) it
 * tests entries of the tracked events: a BuffEntry with that mark (stacks) on the entity
 * (appliedDamage), or the "action:" fallback entry (refreshed) made for the source.
 */
package app.overlay;

import java.util.Map;
import java.util.function.Predicate;

public final class EntityFilter implements Predicate {
    /** True for the action-log form, false for the tracked-event form. */
    public final boolean timing;
    public final long entityId;
    public final long sourceId;
    public final int mark;

    public EntityFilter(long entityId, long sourceId, int mark) {
        this.timing = true;
        this.entityId = entityId;
        this.sourceId = sourceId;
        this.mark = mark;
    }

    public EntityFilter(int mark, long entityId, long sourceId) {
        this.timing = false;
        this.entityId = entityId;
        this.sourceId = sourceId;
        this.mark = mark;
    }

    @Override
    public final boolean test(Object obj) {
        if (timing) {
            TimingRecord record = (TimingRecord) obj;
            return record.startMs == entityId && record.endMs == sourceId && record.count == mark;
        }
        BuffEntry event = (BuffEntry) ((Map.Entry) obj).getValue();
        return event.stacks == mark
                && (event.appliedDamage == entityId || event.refreshed && event.appliedDamage == sourceId);
    }
}
