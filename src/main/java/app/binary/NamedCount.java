/*
 * Immutable id, count and name triple; note that the constructor takes count before id.
 */
package app.binary;

public final class NamedCount {
    public final long id;
    public final int count;
    public final String name;

    public NamedCount(int count, long id, String name) {
        this.id = id;
        this.count = count;
        this.name = name;
    }
}
