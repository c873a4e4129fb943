/*
 * Picks one MapWaypoint coordinate as a double for numeric stream or averaging use: index 0 gives
 * x and any other index gives z.
 */
package app.overlay;

import java.util.function.ToDoubleFunction;

public final class AxisAverager implements ToDoubleFunction {
    public final int index;

    public AxisAverager(int index) {
        this.index = index;
    }

    @Override
    public final double applyAsDouble(Object arg) {
        return this.index != 0 ? (double)((MapWaypoint)arg).z : (double)((MapWaypoint)arg).x;
    }
}
