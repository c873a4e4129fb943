/*
 * Mutable cache holding a raw map, a byte buffer that starts empty, a nullable last id and a size
 * count.
 */
package app.overlay;

import java.util.HashMap;

public final class FrameCache {
    public final HashMap values = new HashMap<>();
    public byte[] buffer = new byte[0];
    public Long lastId = null;
    public long sizeBytes;
}
