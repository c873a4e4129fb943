/*
 * Keeps results under one numeric index in four insertion-ordered maps and two lists, all empty at
 * construction. The fields are final, but the raw-typed collections stay mutable and are filled by
 * callers.
 */
package app.binary;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ResultGroup {
    public final int index;
    public final LinkedHashMap byKey;
    public final LinkedHashMap byIndex;
    public final LinkedHashMap byLabel;
    public final LinkedHashMap byId;
    public final ArrayList items;
    public final ArrayList extras;

    public ResultGroup(int index) {
        this.index = index;
        this.byKey = new LinkedHashMap<>();
        this.byIndex = new LinkedHashMap<>();
        this.byLabel = new LinkedHashMap<>();
        this.byId = new LinkedHashMap<>();
        this.items = new ArrayList<>();
        this.extras = new ArrayList<>();
    }
}
