/*
 * Function1 that returns Boolean true when the given Long is more than 8 below threshold; with
 * threshold 100 it accepts 91 but rejects 92.
 */
package app.binary;

import kotlin.jvm.functions.Function1;

public final class BelowThresholdPredicate implements Function1 {
    public final long threshold;

    public BelowThresholdPredicate(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public Object invoke(Object object) {
        long value = (Long) object;
        return Boolean.valueOf(value < this.threshold - 8L);
    }
}
