/*
 * One entry of the packet table, as GameDataLoader.parsePacketDefinitions reads it: the packet's
 * numeric id, its direction ("GC" server to client, "CG" client to server) and its frame type
 * ("unframed", or the name of an entry under "frames", normally "default"). The packet's name is
 * the key it is stored under.
 */
package app.binary;

public final class PacketDefinition {
    /** The packet's numeric id on the wire. */
    public final long id;
    /** "GC" for server to client, "CG" for client to server. */
    public final String direction;
    /** "unframed", or the name of the frame entry the packet uses ("default"). */
    public final String frameType;

    /** Keeps the three values as given. */
    public PacketDefinition(long id, String direction, String frameType) {
        this.id = id;
        this.direction = direction;
        this.frameType = frameType;
    }
}
