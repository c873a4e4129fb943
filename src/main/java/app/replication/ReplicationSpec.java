/*
 * The two body offsets that a server movement packet type is read at; -1 means the packet type
 * has no value at that place.
 */
package app.replication;

public final class ReplicationSpec {

    /**
     * The first offset into the packet body.
     */
    public final int first;

    /**
     * The second offset into the packet body, or -1 when there is none.
     */
    public final int second;

    public ReplicationSpec(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
