/*
 * Mutable bucket with a string key, four millisecond values and a raw, untyped HashMap created
 * empty.
 */
package app.overlay;

import java.util.HashMap;

public final class CounterBucket {
    public String key = "";
    public long startMs;
    public long lastMs;
    public long firstMs;
    public long totalMs;
    public final HashMap byKey = new HashMap<>();
}
