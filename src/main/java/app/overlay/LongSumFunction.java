/*
 * Adds two boxed Long values, for example as a map merge function for counters; a null argument
 * throws on unboxing.
 */
package app.overlay;

import java.util.function.BiFunction;

public final class LongSumFunction implements BiFunction {
    public LongSumFunction() {
    }

    @Override
    public final Object apply(Object t, Object u) {
        return Long.sum((long)((Long)t), (long)((Long)u));
    }
}
