/*
 * Sort key of a buff row: invoke returns the row's name, so rows sort alphabetically.
 */
package app.binary;

import kotlin.jvm.functions.Function1;

public final class SortKeyFunction implements Function1 {
    public final int kind;

    public SortKeyFunction(int kind) {
        this.kind = kind;
    }

    /** The name of the given BuffMonitorRow. */
    @Override
    public final Object invoke(Object row) {
        return ((BuffMonitorRow) row).name;
    }
}
