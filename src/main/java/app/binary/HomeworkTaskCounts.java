/*
 * Holds completed and total task counts and derives a percent in tenths of a percent, from 0 to
 * 1000. equals and hashCode use only completed and total, since those fully determine percent.
 */
package app.binary;

public final class HomeworkTaskCounts {

    public final int completed;
    public final int total;
    public final int percent;

    public HomeworkTaskCounts(int completed, int total) {
        this.completed = completed;
        this.total = total;
        // Double arithmetic keeps completed*1000 from overflowing int, and the clamp bounds the
        // result. For example, 7 of 9 gives 777, 12 of 10 gives 1000, a negative completed gives
        // 0, and total 0 gives 0 instead of dividing by zero.
        this.percent = total > 0 ? Prefs.clamp((int) ((completed * 1000.0) / total), 0, 1000) : 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HomeworkTaskCounts)) {
            return false;
        }
        HomeworkTaskCounts counts = (HomeworkTaskCounts) other;
        if (this.completed != counts.completed) {
            return false;
        }
        return this.total == counts.total;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.completed);
        return Integer.hashCode(this.total) + (hash * 31);
    }

    @Override
    public final String toString() {
        return "HomeworkTaskCounts(completed=" + this.completed + ", total=" + this.total + ")";
    }
}
