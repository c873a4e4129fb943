/*
 * Where a client movement packet type holds its value: one body offset, or -1 when the packet type
 * has none. The client-to-server counterpart of app.replication.ReplicationSpec.
 */
package app.overlay;

public final class ChannelMoveSpec {
    /** Offset into the packet body, or -1 when there is none. */
    public final int offset;

    public ChannelMoveSpec(int offset) {
        this.offset = offset;
    }
}
