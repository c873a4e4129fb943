/*
 * Value holder for two lists and a consumed count. The lists are kept by reference, not copied,
 * and equals, hashCode and toString are all built from the three fields.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class QueueState {

    public final ArrayList active;
    public final ArrayList completed;
    public final int consumed;

    public QueueState(ArrayList active, ArrayList completed, int consumed) {
        this.active = active;
        this.completed = completed;
        this.consumed = consumed;
    }

    /**
     * Returns the stored list itself, so changing it changes this object's equality and hash;
     * don't do that while the object is a map key or set member.
     */
    public final List activeList() {
        return this.active;
    }

    public final List completedList() {
        return this.completed;
    }

    public final int consumedCount() {
        return this.consumed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof QueueState
            && this.active.equals(((QueueState) other).active)
            && this.completed.equals(((QueueState) other).completed)
            && this.consumed == ((QueueState) other).consumed;
    }

    @Override
    public final int hashCode() {
        // Computes (active × 31 + completed) × 31 + consumed over the same three fields that
        // equals compares.
        int a = this.active.hashCode() * 31 + this.completed.hashCode();
        a = a * 31 + Integer.hashCode(this.consumed);
        return a;
    }

    @Override
    public final String toString() {
        return "P24(active=" + this.active + ", completed=" + this.completed + ", consumed=" + this.consumed + ")";
    }
}
