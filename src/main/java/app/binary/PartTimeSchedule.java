/*
 * Holds three int counters as a value object that compares all three fields.
 */
package app.binary;

public final class PartTimeSchedule {
    public final int dailyPartTime;
    public final int weeklyPartTime;
    public final int weekdayDungeon;

    public PartTimeSchedule(int dailyPartTime, int weeklyPartTime, int weekdayDungeon) {
        this.dailyPartTime = dailyPartTime;
        this.weeklyPartTime = weeklyPartTime;
        this.weekdayDungeon = weekdayDungeon;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PartTimeSchedule)) {
            return false;
        }
        PartTimeSchedule partTimeSchedule = (PartTimeSchedule) obj;
        if (this.dailyPartTime != partTimeSchedule.dailyPartTime) {
            return false;
        }
        if (this.weeklyPartTime != partTimeSchedule.weeklyPartTime) {
            return false;
        }
        return this.weekdayDungeon == partTimeSchedule.weekdayDungeon;
    }

    @Override
    public final int hashCode() {
        // Combines the three ints with Integer.hashCode, using factor 31 and
        // HashUtils.mixInt, in field order.
        return Integer.hashCode(this.weekdayDungeon) + app.util.HashUtils.mixInt(this.weeklyPartTime, Integer.hashCode(this.dailyPartTime) * 31, 31);
    }

    @Override
    public final String toString() {
        // Prints under the label P04 rather than the class name, so search logs for that prefix.
        return "P04(dailyPartTime=" + this.dailyPartTime + ", weeklyPartTime=" + this.weeklyPartTime + ", weekdayDungeon=" + this.weekdayDungeon + ")";
    }
}
