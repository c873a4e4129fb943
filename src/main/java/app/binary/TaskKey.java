/*
 * Wraps a task key string as a value type whose equality and hash follow the string, so instances
 * with equal keys match in sets and maps.
 */
package app.binary;

import kotlin.jvm.internal.Intrinsics;

public final class TaskKey {

    public final String taskKey;

    public TaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TaskKey)) {
            return false;
        } else {
            return Intrinsics.areEqual(this.taskKey, ((TaskKey) other).taskKey);
        }
    }

    @Override
    public int hashCode() {
        // taskKey must be non-null here, even though equals accepts null keys.
        return this.taskKey.hashCode();
    }

    @Override
    public String toString() {
        return "P03(taskKey=" + this.taskKey + ")";
    }
}
