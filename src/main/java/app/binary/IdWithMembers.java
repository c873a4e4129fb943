/*
 * Plain holder for a group id, a version and the member list as passed, compared by identity.
 */
package app.binary;

import java.util.ArrayList;
import java.util.List;

public final class IdWithMembers {
    public final List members;
    public final long groupId;
    public final long version;

    public IdWithMembers(long groupId, long version, ArrayList members) {
        this.groupId = groupId;
        this.version = version;
        this.members = members;
    }
}
