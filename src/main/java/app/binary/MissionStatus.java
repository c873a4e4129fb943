/*
 * Immutable value holder that pairs a mission list with an offset, a consumed count and a score.
 * equals and hashCode use all four fields, so snapshots with the same contents can stand in for
 * each other as keys.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class MissionStatus {

    public final int offset;
    public final ArrayList missions;
    public final int consumed;
    public final int score;

    public MissionStatus(int offset, ArrayList missions, int consumed, int score) {
        this.offset = offset;
        this.missions = missions;
        this.consumed = consumed;
        this.score = score;
    }

    public final int getConsumed() {
        return consumed;
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public final List getMissions() {
        return missions;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MissionStatus)) return false;
        MissionStatus that = (MissionStatus) other;
        if (this.offset != that.offset) return false;
        if (!this.missions.equals(that.missions)) return false;
        if (this.consumed != that.consumed) return false;
        return this.score == that.score;
    }

    @Override
    public final int hashCode() {
        // The same multiplier-31 fold as in equals order; missions must be non-null, and the int
        // fields enter as they are, since an int's hash is its own value.
        return ((((Integer.hashCode(this.offset) * 31 + this.missions.hashCode()) * 31) + this.consumed) * 31) + this.score;
    }

    @Override
    public final String toString() {
        return "P30(offset=" + this.offset +
                ", missions=" + this.missions +
                ", consumed=" + this.consumed +
                ", score=" + this.score +
                ")";
    }
}
