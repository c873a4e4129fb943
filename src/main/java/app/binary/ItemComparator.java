/*
 * Orders list items in one of two ways chosen by mode. Mode 0 sorts skill rows by the metric
 * picked through the activity's sortKey. Any other mode sorts entity ids with the reference id
 * pinned first, then by display name. The context must be a MainActivity in mode 0 and a
 * CaptureService otherwise, or the casts fail.
 */
package app.binary;

import android.content.ContextWrapper;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

import java.util.Comparator;

import kotlin.NoWhenBranchMatchedException;

public final class ItemComparator implements Comparator {
    public final int mode;
    public final ContextWrapper context;
    public final long reference;

    public ItemComparator(ContextWrapper context, long reference, int mode) {
        this.mode = mode;
        this.context = context;
        this.reference = reference;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // In mode 0 j is the denominator for the damage-share metric; in the other mode it is the
        // id to pin at the top.
        long j = this.reference;
        switch (this.mode) {
            case 0: {
                SkillRow skillRow = (SkillRow) obj;
                SkillRow skillRow2 = (SkillRow) obj2;
                MainActivity mainActivity = (MainActivity) this.context;
                int result;
                // Each case compares the same metric of both rows with Double.compare, so rows
                // come out ascending by that metric; an unknown ordinal throws instead of falling
                // back to some order.
                switch (mainActivity.sortKey.ordinal()) {
                    case 0:
                        result = skillRow.name.compareToIgnoreCase(skillRow2.name);
                        break;
                    case 1:
                        result = Double.compare(MainActivity.ratioPercent(skillRow.totalDamage, j),
                                MainActivity.ratioPercent(skillRow2.totalDamage, j));
                        break;
                    case 2:
                        result = Double.compare(MainActivity.ratioPercent(skillRow.critCount, skillRow.hitCount),
                                MainActivity.ratioPercent(skillRow2.critCount, skillRow2.hitCount));
                        break;
                    case 3:
                        result = Double.compare(MainActivity.ratioPercent(skillRow.addCount, skillRow.hitCount),
                                MainActivity.ratioPercent(skillRow2.addCount, skillRow2.hitCount));
                        break;
                    case 4:
                        result = Double.compare(MainActivity.ratioPercent(skillRow.powerCount, skillRow.hitCount),
                                MainActivity.ratioPercent(skillRow2.powerCount, skillRow2.hitCount));
                        break;
                    case 5:
                        result = Double.compare(MainActivity.ratioPercent(skillRow.fastCount, skillRow.hitCount),
                                MainActivity.ratioPercent(skillRow2.fastCount, skillRow2.hitCount));
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                if (result != 0) {
                    return result;
                }
                // Ties put the row with the higher total damage first.
                long d = skillRow2.totalDamage;
                long own = skillRow.totalDamage;
                int i2;
                // For a first row with damage 500 and a second with 300, d is 300 and own is 500,
                // so -1 puts the 500 row first; this reverses the ascending order used above.
                if (d < own) {
                    i2 = -1;
                } else {
                    if (d != own) {
                        i2 = 1;
                    } else {
                        i2 = 0;
                    }
                }
                return i2;
            }
            default: {
                CaptureService captureService = (CaptureService) this.context;
                Long l = (Long) obj;
                Long l2 = (Long) obj2;
                // The entry equal to the reference id always sorts first.
                boolean z = l.longValue() == j;
                // When exactly one side is the reference, the result is decided here: with
                // reference 7, comparing 7 to 3 returns -1 and comparing 3 to 7 returns 1.
                if (z != (l2.longValue() == j)) {
                    if (!z) {
                        return 1;
                    }
                    return -1;
                }
                String displayName = captureService.resolveDisplayName(l);
                String string = captureService.resolveDisplayName(l2);
                int compared = displayName.compareToIgnoreCase(string);
                if (compared != 0) {
                    return compared;
                }
                // Ids whose names are equal ignoring case are ordered numerically, which keeps the
                // order total and repeatable.
                return Long.compare(l.longValue(), l2.longValue());
            }
        }
    }
}
