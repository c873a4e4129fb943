/*
 * Immutable string pair. Null becomes "" and both sides are trimmed, so (" a ", null) gives ("a",
 * "").
 */
package app.overlay;

public final class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key == null ? "" : key.trim();
        this.value = value == null ? "" : value.trim();
    }
}
