/*
 * ToIntFunction that returns a BuffConfig's order for any mode value. An argument that is not a
 * BuffConfig raises ClassCastException.
 */
package app.binary;

import java.util.function.ToIntFunction;

public final class BattleEntryMapper implements ToIntFunction {
    public final int mode;

    public BattleEntryMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(Object item) {
        switch (mode) {
            case 0: return ((BuffConfig) item).order;
            default: return ((BuffConfig) item).order;
        }
    }
}
