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
    public final int compare(Object left, Object right) {
        // In mode 0 reference is the denominator for the damage-share metric; in the other mode it
        // is the id to pin at the top.
        switch (this.mode) {
            case 0: {
                SkillRow leftRow = (SkillRow) left;
                SkillRow rightRow = (SkillRow) right;
                MainActivity mainActivity = (MainActivity) this.context;
                int result;
                // Each case compares the same metric of both rows with Double.compare, so rows
                // come out ascending by that metric; an unknown ordinal throws instead of falling
                // back to some order.
                switch (mainActivity.sortKey.ordinal()) {
                    case 0:
                        result = leftRow.name.compareToIgnoreCase(rightRow.name);
                        break;
                    case 1:
                        result = Double.compare(MainActivity.ratioPercent(leftRow.totalDamage, reference),
                                MainActivity.ratioPercent(rightRow.totalDamage, reference));
                        break;
                    case 2:
                        result = Double.compare(MainActivity.ratioPercent(leftRow.critCount, leftRow.hitCount),
                                MainActivity.ratioPercent(rightRow.critCount, rightRow.hitCount));
                        break;
                    case 3:
                        result = Double.compare(MainActivity.ratioPercent(leftRow.addCount, leftRow.hitCount),
                                MainActivity.ratioPercent(rightRow.addCount, rightRow.hitCount));
                        break;
                    case 4:
                        result = Double.compare(MainActivity.ratioPercent(leftRow.powerCount, leftRow.hitCount),
                                MainActivity.ratioPercent(rightRow.powerCount, rightRow.hitCount));
                        break;
                    case 5:
                        result = Double.compare(MainActivity.ratioPercent(leftRow.fastCount, leftRow.hitCount),
                                MainActivity.ratioPercent(rightRow.fastCount, rightRow.hitCount));
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                if (result != 0) {
                    return result;
                }
                // Ties put the row with the higher total damage first.
                long other = rightRow.totalDamage;
                long own = leftRow.totalDamage;
                int order;
                // For a first row with damage 500 and a second with 300, other is 300 and own is
                // 500, so -1 puts the 500 row first; this reverses the ascending order used above.
                if (other < own) {
                    order = -1;
                } else {
                    if (other != own) {
                        order = 1;
                    } else {
                        order = 0;
                    }
                }
                return order;
            }
            default: {
                CaptureService captureService = (CaptureService) this.context;
                Long leftId = (Long) left;
                Long rightId = (Long) right;
                // The entry equal to the reference id always sorts first.
                boolean leftIsReference = leftId.longValue() == reference;
                // When exactly one side is the reference, the result is decided here: with
                // reference 7, comparing 7 to 3 returns -1 and comparing 3 to 7 returns 1.
                if (leftIsReference != (rightId.longValue() == reference)) {
                    if (!leftIsReference) {
                        return 1;
                    }
                    return -1;
                }
                String leftName = captureService.resolveDisplayName(leftId);
                String rightName = captureService.resolveDisplayName(rightId);
                int compared = leftName.compareToIgnoreCase(rightName);
                if (compared != 0) {
                    return compared;
                }
                // Ids whose names are equal ignoring case are ordered numerically, which keeps the
                // order total and repeatable.
                return Long.compare(leftId.longValue(), rightId.longValue());
            }
        }
    }
}
