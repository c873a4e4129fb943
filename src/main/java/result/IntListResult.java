/*
 * A pair of two values, for example a JSON key and its value, a two-part lookup key, or a label
 * with its slider. Two pairs are equal when both parts are.
 */
package result;

import java.util.Objects;

public final class IntListResult {

    /**
     * The first part.
     */
    public final Object first;

    /**
     * The second part.
     */
    public final Object second;

    public IntListResult(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * True when other is a pair whose parts equal these, null matching null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntListResult)) {
            return false;
        }
        IntListResult pair = (IntListResult) other;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    /**
     * Combines both parts' hashes; a null part hashes to 0.
     */
    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }
}
