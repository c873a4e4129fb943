/*
 * Immutable catalog row describing one packet type by its numeric type, direction and framing;
 * equality and hashing use all three fields.
 */
package app.binary;

import app.util.HashUtils;

public final class PacketCatalogRow {
    public final long type;
    public final String direction;
    public final String framing;

    public PacketCatalogRow(long type, String direction, String framing) {
        this.type = type;
        this.direction = direction;
        this.framing = framing;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PacketCatalogRow) {
                PacketCatalogRow packetCatalogRow = (PacketCatalogRow) obj;
                // direction and framing are dereferenced directly, so both must be non-null for
                // equals and hashCode.
                if (type == packetCatalogRow.type && direction.equals(packetCatalogRow.direction) && framing.equals(packetCatalogRow.framing)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(type);
        // The type seeds the hash, direction is folded in through HashUtils.mixString, and the
        // framing hash is added last.
        return framing.hashCode() + HashUtils.mixString((hashCode * 31), 31, direction);
    }

    @Override
    public final String toString() {
        return "PacketCatalogRow(type=" + type + ", direction=" + direction + ", framing=" + framing + ")";
    }
}
