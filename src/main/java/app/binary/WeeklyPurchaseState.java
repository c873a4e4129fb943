/*
 * Immutable pair of a weekly purchase count map and a consumed count, compared by value through
 * the map's own equals and hashCode.
 */
package app.binary;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WeeklyPurchaseState {
    public final LinkedHashMap weeklyPurchaseCounts;
    public final int consumed;

    /**
     * The map is stored by reference, not copied. Later changes by the caller show through
     * getWeeklyPurchaseCounts and change what equals and hashCode return.
     */
    public WeeklyPurchaseState(LinkedHashMap weeklyPurchaseCounts, int consumed) {
        this.weeklyPurchaseCounts = weeklyPurchaseCounts;
        this.consumed = consumed;
    }

    public final int getConsumed() {
        return this.consumed;
    }

    public final Map getWeeklyPurchaseCounts() {
        return this.weeklyPurchaseCounts;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WeeklyPurchaseState that)) {
            return false;
        }
        return weeklyPurchaseCounts.equals(that.weeklyPurchaseCounts)
                && consumed == that.consumed;
    }

    @Override
    public final int hashCode() {
        int result = weeklyPurchaseCounts.hashCode();
        result = 31 * result + Integer.hashCode(consumed);
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P40, not the class name.
        return "P40("
                + "weeklyPurchaseCounts=" + weeklyPurchaseCounts + ", "
                + "consumed=" + consumed
                + ")";
    }
}
