/*
 * Produces a new ChapterStats from timeoutMs on every call, whatever key or mode, so no two
 * callers ever share one instance.
 */
package app.overlay;

import java.util.function.Function;

public final class ModeTimeoutFunction implements Function {
    public final int mode;
    public final long timeoutMs;

    public ModeTimeoutFunction(int mode, long timeoutMs) {
        this.mode = mode;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Object apply(Object key) {
        switch (mode) {
            case 0:
                return new ChapterStats(timeoutMs);
            default:
                return new ChapterStats(timeoutMs);
        }
    }
}
