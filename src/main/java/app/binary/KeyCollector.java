/*
 * Callback that takes a Long and may store it under a name built from data: the bytes from offset
 * for pattern.consumed bytes, joined into text by the FieldFunction(11) formatter. Nothing is written unless
 * an int can be read at offset and it equals the marker constant, and invoke always returns UNIT.
 */
package app.binary;

import java.util.LinkedHashMap;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Stores the given value under the name read from the data at the offset,
 * when the record there carries the expected marker.
 */
public final class KeyCollector implements Function1 {

    public final byte[] data;
    public final LinkedHashMap<String, Long> results;
    public final int offset;
    public final OffsetResult pattern;

    public KeyCollector(byte[] bytes, int startFrom, LinkedHashMap<String, Long> out,
                 OffsetResult endOffset) {
        this.data = bytes;
        this.offset = startFrom;
        this.results = out;
        this.pattern = endOffset;
    }

    @Override
    public final Object invoke(Object input) {
        Long value = (Long) input;
        RecordParser parser = RecordParser.INSTANCE;
        // A null from readInt, when no int can be read at offset, counts the same as a wrong
        // marker, and nothing is stored.
        Integer marker = RecordParser.readInt(offset, data);
        if (marker != null && marker.intValue() == 1298386125) {
            byte[] slice = ArraysKt.copyOfRange(data, offset, pattern.consumed + offset);
            String name = ArraysKt.joinToString(slice, "", "", "", -1, "...", new FieldFunction(11));
            // A repeated name overwrites the earlier value but keeps its original place in the
            // LinkedHashMap's order.
            results.put(name, value);
        }
        return Unit.INSTANCE;
    }
}
