/*
 * Raw comparator whose sortMode picks both the element type and the ordering. A list must hold
 * only the type its mode expects, or the casts throw ClassCastException. Most modes sort by one
 * key descending and break ties with a second key; any mode outside 0 to 8 compares byte arrays.
 */
package app.overlay;

import java.util.Comparator;

import org.json.JSONObject;

public final class MultiComparator implements Comparator {
    public final int sortMode;

    public MultiComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public int compare(Object leftRaw, Object rightRaw) {
        switch (sortMode) {
            default: {
                byte[] left = (byte[]) leftRaw;
                byte[] right = (byte[]) rightRaw;
                // Byte arrays order shorter first, then by the first differing byte as a signed
                // Java byte, so 0x80 (-128) sorts before 0x01.
                if (left.length != right.length) {
                    return left.length - right.length;
                }
                for (int index = 0; index < left.length; index++) {
                    if (left[index] != right[index]) {
                        return left[index] - right[index];
                    }
                }
                return 0;
            }
            case 5: {
                // Mode 5 is the only plain ascending order, on boxed Long values. A null element
                // throws on unboxing.
                return Long.compare((Long) leftRaw, (Long) rightRaw);
            }
            case 0: {
                StatsSnapshot left = (StatsSnapshot) leftRaw;
                StatsSnapshot right = (StatsSnapshot) rightRaw;
                // Mode 0 puts the larger rxPackets first.
                return Long.compare(right.rxPackets, left.rxPackets);
            }
            case 3: {
                BuffView left = (BuffView) leftRaw;
                BuffView right = (BuffView) rightRaw;
                // Mode 3 chains five keys: lower order first, then active before inactive
                // (negating makes true sort low), then lower maxProgress, then most recent
                // lastSeenMs, then name ignoring case.
                int result = Integer.compare(left.order, right.order);
                if (result == 0) {
                    result = Boolean.compare(!left.active, !right.active);
                }
                if (result == 0) {
                    result = Double.compare(left.maxProgress, right.maxProgress);
                }
                if (result == 0) {
                    result = Long.compare(right.lastSeenMs, left.lastSeenMs);
                }
                if (result == 0) {
                    result = left.name.compareToIgnoreCase(right.name);
                }
                return result;
            }
            case 7: {
                FightSummary left = (FightSummary) leftRaw;
                FightSummary right = (FightSummary) rightRaw;
                // Mode 7 puts the larger total first and breaks ties by name, ignoring case.
                int result = Long.compare(right.total, left.total);
                return result == 0 ? left.name.compareToIgnoreCase(right.name) : result;
            }
            case 4: {
                PhaseTimes left = (PhaseTimes) leftRaw;
                PhaseTimes right = (PhaseTimes) rightRaw;
                // Mode 4 puts the latest lastMs first and breaks ties by the earlier firstMs.
                int result = Long.compare(right.lastMs, left.lastMs);
                return result == 0 ? Long.compare(left.firstMs, right.firstMs) : result;
            }
            case 1: {
                SkillStats left = (SkillStats) leftRaw;
                SkillStats right = (SkillStats) rightRaw;
                // Modes 1 and 2 both put the most recent timestamp first, with no tie-breaker.
                return Long.compare(right.lastSeen, left.lastSeen);
            }
            case 2: {
                FightSummary left = (FightSummary) leftRaw;
                FightSummary right = (FightSummary) rightRaw;
                return Long.compare(right.lastHit, left.lastHit);
            }
            case 6: {
                JSONObject left = (JSONObject) leftRaw;
                JSONObject right = (JSONObject) rightRaw;
                // Mode 6 reads JSON fields with defaults, so a missing AppliedDamage or
                // UptimePercent counts as zero and a missing BuffName as empty.
                int result = Long.compare(right.optLong("AppliedDamage", 0L), left.optLong("AppliedDamage", 0L));
                if (result == 0) {
                    result = Double.compare(right.optDouble("UptimePercent", 0.0), left.optDouble("UptimePercent", 0.0));
                }
                if (result == 0) {
                    result = left.optString("BuffName", "").compareToIgnoreCase(right.optString("BuffName", ""));
                }
                return result;
            }
            case 8: {
                JSONObject left = (JSONObject) leftRaw;
                JSONObject right = (JSONObject) rightRaw;
                // Mode 8 puts the larger TotalDamage first, then the smaller TargetId, with
                // missing values counting as zero.
                int result = Long.compare(right.optLong("TotalDamage", 0L), left.optLong("TotalDamage", 0L));
                return result == 0 ? Long.compare(left.optLong("TargetId", 0L), right.optLong("TargetId", 0L)) : result;
            }
        }
    }
}
