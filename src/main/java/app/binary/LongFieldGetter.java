/*
 * Serves as a key extractor that reads one long id or duration from an object, with kind choosing
 * the class to cast to and the field to read.
 */
package app.binary;

import app.overlay.MapEntity;
import app.overlay.MapWaypoint;
import app.overlay.SpanCounters;

import java.util.function.ToLongFunction;

/**
 * ToLongFunction that reads a long field from an object, chosen by kind.
 */
public final class LongFieldGetter implements ToLongFunction {
    public final int kind;

    public LongFieldGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object item) {
        // Kinds 0 and 1 both read buffId, and any kind above 3 reads entityId; an object of
        // another type throws ClassCastException.
        switch (kind) {
            case 0:
                return ((BuffConfig) item).buffId;
            case 1:
                return ((BuffConfig) item).buffId;
            case 2:
                return ((SpanCounters) item).totalMs;
            case 3:
                return ((MapWaypoint) item).id;
            default:
                return ((MapEntity) item).entityId;
        }
    }
}
