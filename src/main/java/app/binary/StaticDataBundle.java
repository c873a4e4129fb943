/*
 * Holds the static data tables that are loaded together. These are boss match names per map code,
 * field bosses per zone, abyss groups per dungeon and raid groups per sheet. They also include
 * daily and weekly mission sheet ids and arbeit entries per quest id. findBossMatchName is its
 * only lookup logic; the rest is field-wise equality, hashing and a debug string. Each table is
 * stored as passed, so callers share it.
 */
package app.binary;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StaticDataBundle {
    public final Map fieldBossByZone;
    public final Map abyssGroupByDungeon;
    public final Map arbeitByQuestId;
    /**
     * The map is untyped. findBossMatchName needs it to map a map code to an inner Map whose keys
     * and values are Strings.
     */
    public final Map bossMatchNames;
    public final Map raidGroupBySheet;
    public final Set dailyMissionSheetIds;
    public final Set weeklyMissionSheetIds;

    public StaticDataBundle(Map bossMatchNames, Map fieldBossByZone, Map abyssGroupByDungeon, Map raidGroupBySheet, Set dailyMissionSheetIds, Set weeklyMissionSheetIds, Map arbeitByQuestId) {
        this.bossMatchNames = bossMatchNames;
        this.fieldBossByZone = fieldBossByZone;
        this.abyssGroupByDungeon = abyssGroupByDungeon;
        this.raidGroupBySheet = raidGroupBySheet;
        this.dailyMissionSheetIds = dailyMissionSheetIds;
        this.weeklyMissionSheetIds = weeklyMissionSheetIds;
        this.arbeitByQuestId = arbeitByQuestId;
    }

    // Longest matching key first: returns the value of the first key contained in monsterName
    public final String findBossMatchName(String mapCode, String monsterName) {
        Set set;
        Object match;
        // An unknown mapCode returns null before any sorting.
        Map map = (Map) this.bossMatchNames.get(mapCode);
        if (map != null && (set = map.entrySet()) != null) {
            // The entries are sorted into a new sequence with SortComparator kind 0, which
            // compares key lengths with the second entry's first. That comparator casts keys to
            // String, so a non-String key throws ClassCastException.
            Iterator it = CollectionsKt.sortedWith(set, new SortComparator(0)).iterator();
            while (true) {
                if (!it.hasNext()) {
                    match = null;
                    break;
                }
                match = it.next();
                // The loop stops at the first entry whose key monsterName contains, with case
                // counting; if no entry is accepted, match ends as null.
                if (StringsKt.contains(monsterName, (CharSequence) ((Map.Entry) match).getKey(), false)) {
                    break;
                }
            }
            Map.Entry entry = (Map.Entry) match;
            if (entry != null) {
                // The value is cast to String, so the inner map's values must be Strings.
                return (String) entry.getValue();
            }
            return null;
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StaticDataBundle)) {
            return false;
        }
        StaticDataBundle staticDataBundle = (StaticDataBundle) other;
        if (!Intrinsics.areEqual(this.bossMatchNames, staticDataBundle.bossMatchNames)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fieldBossByZone, staticDataBundle.fieldBossByZone)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.abyssGroupByDungeon, staticDataBundle.abyssGroupByDungeon)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.raidGroupBySheet, staticDataBundle.raidGroupBySheet)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dailyMissionSheetIds, staticDataBundle.dailyMissionSheetIds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.weeklyMissionSheetIds, staticDataBundle.weeklyMissionSheetIds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.arbeitByQuestId, staticDataBundle.arbeitByQuestId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode is called on every field directly, so all seven tables must be non-null.
        return this.arbeitByQuestId.hashCode() + ((this.weeklyMissionSheetIds.hashCode() + ((this.dailyMissionSheetIds.hashCode() + ((this.raidGroupBySheet.hashCode() + ((this.abyssGroupByDungeon.hashCode() + ((this.fieldBossByZone.hashCode() + (this.bossMatchNames.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The debug string is labelled P01 and uses longer names for several fields, such as
        // fieldBossByBattleZoneSheetId for fieldBossByZone.
        return "P01(bossMatchNames=" + this.bossMatchNames + ", fieldBossByBattleZoneSheetId=" + this.fieldBossByZone + ", abyssGroupByAbyssDungeonSheetId=" + this.abyssGroupByDungeon + ", raidGroupByRaidSheetId=" + this.raidGroupBySheet + ", membershipDailyMissionSheetIds=" + this.dailyMissionSheetIds + ", membershipWeeklyMissionSheetIds=" + this.weeklyMissionSheetIds + ", arbeitByQuestStaticDataId=" + this.arbeitByQuestId + ")";
    }
}
