/*
 * Collects timestamped combat events in a capped list guarded by a lock, and turns a snapshot of
 * them into a per-second JSON report. Writers call add, directly or through addTimedBuff and
 * addNamedBuff, and add stamps each record with a rising sequence number. Once the list grows past
 * its cap, add trims the oldest records. buildReport copies the list under the same lock, sorts it
 * and buckets each record by whole seconds since the first one. It then emits one timeline slot
 * per second, plus name tables that the slots refer to by index; clear resets the list and every
 * counter together.
 */
package app.binary;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class BuffLog {

    /**
     * Buff source ids whose apply (kind 2) and remove (kind 4) events also produce a row in a
     * slot's "a" array; events for any other id are only counted in "b".
     */
    public static final Set<Long> trackedBuffIds = SetsKt.setOf(new Long[]{
            122806656L,
            1703435864L,
            1913477790L,
            1147080616L,
            1590198662L,
            1184371696L,
            2024838942L
    });
    /**
     * Guards records and the three counters; add, hasRecords, clear and the snapshot in
     * buildReport all synchronize on it.
     */
    public final Object lock = new Object();
    public final ArrayList<RawEvent> records = new ArrayList<>();
    /**
     * Last sequence number handed out; it starts at 0, so the first record gets 1, and after clear
     * numbering restarts from 1.
     */
    public long seqCounter;
    /**
     * Counts every add, including records that the cap later trims away.
     */
    public long totalAdded;
    /**
     * Running total of records removed from the front by the cap in add.
     */
    public long droppedCount;

    public final void add(RawEvent item) {
        synchronized (lock) {
            // The stamp is taken inside the lock, so concurrent callers get distinct numbers that
            // rise in the same order the records enter the list.
            long i = seqCounter + 1;
            seqCounter = i;
            item.sequence = i;
            totalAdded += 1;
            records.add(item);
            // When the 250,001st record arrives, the first 10,000 are removed in one step, leaving
            // 240,001; trimming a block at a time means the list shifts once per 10,000 adds past
            // the cap rather than on every add.
            if (records.size() > 250000) {
                // Discard oldest 10k records to limit memory use
                int dropN = Math.min(10_000, records.size());
                records.subList(0, dropN).clear();
                droppedCount += dropN;
            }
        }
    }

    /**
     * True while the list holds at least one record.
     */
    public final boolean hasRecords() {
        synchronized (lock) {
            return !records.isEmpty();
        }
    }

    /**
     * Records kind 5 when active and kind 6 otherwise, and ignores non-positive ids; buildReport
     * turns these kinds into "br" rows.
     */
    public final void addTimedBuff(long sessionStart, long bundleId, boolean active) {
        if (bundleId <= 0) return;
        add(new RawEvent(sessionStart, active ? 5 : 6, 0L, bundleId, 0L, null, 0L, "Buff_Unknown", 0,
                false, false, false, false, false, 32628));
    }

    /**
     * Records kind 7, which has no case in buildReport's switch, so such events only add their
     * names to the "kt" and "bt" tables and can extend the timeline's last second.
     */
    public final void addNamedBuff(long sessionStart, String buffName) {
        add(new RawEvent(sessionStart, 7, 0L, 0L, 0L, buffName, 0L, "Buff_Unknown", 0,
                false, false, false, false, false, 32604));
    }

    /**
     * All fields reset inside one lock, so no reader sees an empty list alongside stale counters.
     */
    public final void clear() {
        synchronized (lock) {
            records.clear();
            seqCounter = 0;
            totalAdded = 0;
            droppedCount = 0;
        }
    }

    // Groups the records by second since the first one and builds the report JSON.
    public final JSONObject buildReport(JSONArray urArr) throws JSONException {
        // The list is copied under the lock and all later work uses the copy, so adds made during
        // report building neither wait on the JSON work nor change this report.
        List<RawEvent> eventSnapshot;
        synchronized (lock) {
            eventSnapshot = new ArrayList<>(records);
        }
        // "ur" is a new array parsed from the caller's array text, so later changes to urArr do
        // not reach the returned report.
        JSONObject report = new JSONObject().put("ur", new JSONArray(urArr.toString()));
        // With no records the report still carries every key: an empty "st" and empty "kt", "bt"
        // and "s" arrays.
        if (eventSnapshot.isEmpty()) {
            return report.put("st", "").put("kt", new JSONArray()).put("bt", new JSONArray()).put("s", new JSONArray());
        }

        List<RawEvent> sorted = (List<RawEvent>) CollectionsKt.sortedWith(eventSnapshot, new CompositeComparator(6,
                new SortComparator(6)));
        // The first record after sorting supplies epoch, the timestampMs millisecond value that
        // second 0 is measured from and that "st" prints.
        long epoch = ((RawEvent) CollectionsKt.first(sorted)).timestampMs;
        LinkedHashMap<String, Integer> skillNameIndex = new LinkedHashMap<>();   // skill name → 0-based index
        LinkedHashMap<String, Integer> buffLabelIndex = new LinkedHashMap<>(); // buff name or id → 0-based index
        // Sorted by second; only seconds that have at least one record get a group here.
        TreeMap<Integer, ResultGroup> bySecond = new TreeMap<>();
        int maxSec = 0;

        for (RawEvent ev : sorted) {
            // Records earlier than the epoch count as second 0, and very large gaps are clamped to
            // Integer.MAX_VALUE; e.g. 2,999 ms after the epoch gives sec 2, and 3,000 ms gives sec
            // 3.
            long dMs = ev.timestampMs - epoch;
            int sec = (int) Math.min(Math.max(dMs, 0L) / 1_000L, Integer.MAX_VALUE);
            if (sec > maxSec) maxSec = sec;
            ResultGroup g = (ResultGroup) bySecond.computeIfAbsent(
                    Integer.valueOf(sec), k -> new ResultGroup(sec));
            // Indexes are assigned in first-seen order (first new name gets 0, the next 1) for
            // every record before its kind is checked, so names from skipped or unhandled records
            // still appear in "kt" and "bt".
            int ski = ((Integer) skillNameIndex.computeIfAbsent(
                    ev.skillName, k -> Integer.valueOf(skillNameIndex.size()))).intValue();
            String buffKey = ev.buffName;
            // A blank buffName falls back to buffKey as text when it is positive, otherwise to
            // the fixed label; e.g. a blank name with buffKey 42 gives the key "42".
            if (StringsKt.isBlank(buffKey)) {
                buffKey = ev.buffKey > 0 ? String.valueOf(ev.buffKey) : "Buff_Unknown";
            }
            int bi = ((Integer) buffLabelIndex.computeIfAbsent(
                    buffKey, k -> Integer.valueOf(buffLabelIndex.size()))).intValue();
            switch (ev.kind) {
                case 1: {
                    // Kind 1 needs a positive userId. parts holds a count of 1 followed by the
                    // crit, addHit, power and fast flags, and for dot records those four flags are
                    // forced to 0.
                    if (ev.userId <= 0) break;
                    boolean isDot = ev.isDot;
                    int[] parts = {
                            1,
                            (!isDot && ev.crit) ? 1 : 0,
                            (!isDot && ev.addHit) ? 1 : 0,
                            (!isDot && ev.power) ? 1 : 0,
                            (!isDot && ev.fast) ? 1 : 0
                    };
                    ((StatAccumulator) g.byKey.computeIfAbsent(Long.valueOf(ev.userId),
                            k -> new StatAccumulator())).add(ev.damage, parts, !isDot);
                    // The record has already gone into the per-userId group ("u"); here it also
                    // joins the userId-plus-targetId group ("t") and the skill-index, userId,
                    // targetId and dot group ("k"). The first two groups pass !isDot as the last
                    // argument, while "k" always passes true.
                    long tid = ev.targetId;
                    ((StatAccumulator) g.byIndex.computeIfAbsent(
                            new UserTargetKey(ev.userId, tid),
                            k -> new StatAccumulator())).add(ev.damage, parts, !isDot);
                    ((StatAccumulator) g.byLabel.computeIfAbsent(
                            new SkillKey(ski, ev.userId, ev.targetId, isDot),
                            k -> new StatAccumulator())).add(ev.damage, parts, true);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    long uid = ev.userId;
                    int op = ev.stack;
                    long bk = ev.buffKey;
                    // Kinds 2 to 4 need a positive userId and buffKey. Each (buff index,
                    // userId) pair keeps an int[3]: [0] counts kind 2, [1] counts kind 4, and
                    // [2] holds the highest stack seen on kinds 2 and 3. E.g. kind 2 with stack 3,
                    // then kind 3 with stack 5, then kind 4 gives [1, 1, 5].
                    if (uid <= 0 || bk <= 0) break;
                    int[] parts = (int[]) g.byId.computeIfAbsent(
                            new BuffKey(bi, uid), k -> new int[3]);
                    switch (ev.kind) {
                        case 2:
                            parts[0] = parts[0] + 1;
                            parts[2] = Math.max(parts[2], op);
                            break;
                        case 3:
                            parts[2] = Math.max(parts[2], op);
                            break;
                        case 4:
                            parts[1] = parts[1] + 1;
                            break;
                    }
                    // Only tracked ids add a row here, and only for kinds 2 and 4; filled is 1 for
                    // kind 2 and 0 for kind 4, and kind 3 never adds one.
                    if (trackedBuffIds.contains(bk) && (ev.kind == 2 || ev.kind == 4)) {
                        g.items.add(new AwakeningRow(
                                ev.kind == 2 ? 1 : 0,
                                ev.userId));
                    }
                    break;
                }
                case 5:
                case 6: {
                    // One row per record, with active 1 for kind 5 and 0 for kind 6, kept in
                    // sorted record order; kinds without a case pass through the switch with no
                    // effect.
                    g.extras.add(new BreakRow(
                            ev.kind == 5 ? 1 : 0,
                            ev.targetId));
                    break;
                }
            }
        }

        JSONArray timeline = new JSONArray();
        if (maxSec >= 0) {
            // Emits a slot for every second from 0 through maxSec, including seconds with no
            // group, which carry only "s"; e.g. records at seconds 0 and 3 give four slots, the
            // middle two being {"s":1} and {"s":2}.
            int i = 0;
            while (true) {
                ResultGroup g = bySecond.get(Integer.valueOf(i));
                JSONObject slot = new JSONObject().put("s", g != null ? g.index : i);
                if (g != null) {
                    // Each section key is written only when its group is non-empty, so "u", "t",
                    // "k", "b", "a" and "br" may be absent from any slot.
                    if (!g.byKey.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Map.Entry e : (List<Map.Entry>) CollectionsKt.sortedWith(g.byKey.entrySet(),
                                new SortComparator(5))) {
                            StatAccumulator stats = (StatAccumulator) e.getValue();
                            arr.put(new JSONObject().put("uid", ((Long) e.getKey()).longValue())
                                    .put("d", stats.total)
                                    .put("h", new JSONArray(ArraysKt.toList(stats.buckets))));
                        }
                        slot.put("u", arr);
                    }
                    if (!g.byIndex.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Map.Entry e : (List<Map.Entry>) CollectionsKt.sortedWith(g.byIndex.entrySet(),
                                ComparisonsKt.compareBy(new FieldFunction(21), new FieldFunction(22)))) {
                            StatAccumulator stats = (StatAccumulator) e.getValue();
                            UserTargetKey key = (UserTargetKey) e.getKey();
                            arr.put(new JSONObject()
                                    .put("uid", key.userId)
                                    .put("tid", key.targetId)
                                    .put("d", stats.total)
                                    .put("h", new JSONArray(ArraysKt.toList(stats.buckets))));
                        }
                        slot.put("t", arr);
                    }
                    if (!g.byLabel.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Map.Entry e : (List<Map.Entry>) CollectionsKt.sortedWith(g.byLabel.entrySet(),
                                ComparisonsKt.compareBy(new FieldFunction(23), new FieldFunction(24), new FieldFunction(25)))) {
                            StatAccumulator stats = (StatAccumulator) e.getValue();
                            SkillKey sk = (SkillKey) e.getKey();
                            JSONObject row = new JSONObject()
                                    .put("uid", sk.userId)
                                    .put("tid", sk.targetId)
                                    .put("si", sk.skillIndex)
                                    .put("d", stats.total)
                                    .put("h", new JSONArray(ArraysKt.toList(stats.buckets)));
                            // "dot" appears only on dot rows; a missing key means the row counts
                            // direct hits.
                            if (sk.isDot) {
                                row.put("dot", 1);
                            }
                            arr.put(row);
                        }
                        slot.put("k", arr);
                    }
                    if (!g.byId.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Map.Entry e : (List<Map.Entry>) CollectionsKt.sortedWith(g.byId.entrySet(),
                                ComparisonsKt.compareBy(new FieldFunction(26), new FieldFunction(27)))) {
                            // h is the int[3] built for kinds 2 to 4, and bi is a position in the
                            // "bt" table.
                            int[] parts = (int[]) e.getValue();
                            BuffKey ek = (BuffKey) e.getKey();
                            arr.put(new JSONObject()
                                    .put("uid", ek.userId)
                                    .put("bi", ek.buffIndex)
                                    .put("h", new JSONArray(ArraysKt.toList(parts))));
                        }
                        slot.put("b", arr);
                    }
                    // "a" and "br" rows keep the order they were appended in rather than being
                    // sorted like the other sections.
                    if (!g.items.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Object item : g.items) {
                            AwakeningRow awakening = (AwakeningRow) item;
                            arr.put(new JSONObject().put("uid", awakening.userId).put("f", awakening.filled));
                        }
                        slot.put("a", arr);
                    }
                    if (!g.extras.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (Object extra : g.extras) {
                            BreakRow breakRow = (BreakRow) extra;
                            arr.put(new JSONObject().put("tid", breakRow.targetId).put("on", breakRow.active));
                        }
                        slot.put("br", arr);
                    }
                }
                timeline.put(slot);
                if (i == maxSec) break;
                i++;
            }
        }

        // "st" is the epoch in ISO-8601 UTC form from Instant.toString. "kt" and "bt" list the
        // names in index order, so a slot's "si" and "bi" values are positions in those arrays.
        return report.put("st", Instant.ofEpochMilli(epoch).toString())
                .put("kt", new JSONArray(CollectionsKt.toList(skillNameIndex.keySet())))
                .put("bt", new JSONArray(CollectionsKt.toList(buffLabelIndex.keySet())))
                .put("s", timeline);
    }
}
