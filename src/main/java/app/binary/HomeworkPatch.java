/*
 * Immutable value pairing a flag that demands a full sync with a JSON array of changes, with
 * equals, hashCode and toString covering both fields.
 */
package app.binary;

import org.json.JSONArray;

public final class HomeworkPatch {
    public final boolean requiresFullSync;
    public final JSONArray changes;

    public HomeworkPatch(boolean requiresFullSync, JSONArray changes) {
        this.requiresFullSync = requiresFullSync;
        this.changes = changes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HomeworkPatch)) {
            return false;
        }
        HomeworkPatch other = (HomeworkPatch) obj;
        if (this.requiresFullSync != other.requiresFullSync) {
            return false;
        }
        return this.changes.equals(other.changes);
    }

    @Override
    public final int hashCode() {
        int i;
        if (this.requiresFullSync) {
            i = 1231;
        } else {
            i = 1237;
        }
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this equals
        // 31 * Boolean.hashCode(flag) + changes.hashCode(). For example, true with an array hash
        // of 5 gives 1231 * 31 + 5 = 38166.
        return this.changes.hashCode() + ((i + 0) * 31);
    }

    @Override
    public final String toString() {
        return "HomeworkPatch(requiresFullSync=" + this.requiresFullSync + ", changes=" + this.changes + ")";
    }
}
