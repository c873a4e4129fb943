/*
 * Immutable value pairing a task key and name with a boss name and an integer target. equals and
 * hashCode both cover all four fields, so two tasks with equal fields act as the same map key or
 * set element.
 */
package app.binary;

public final class BossTask {
    public final String taskKey;
    public final String taskName;
    public final String bossName;
    public final int target;

    public BossTask(String taskKey, String taskName, String bossName, int target) {
        this.taskKey = taskKey;
        this.taskName = taskName;
        this.bossName = bossName;
        this.target = target;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof BossTask) {
                BossTask bossTask = (BossTask) other;
                if (this.taskKey.equals(bossTask.taskKey) && this.taskName.equals(bossTask.taskName) && this.bossName.equals(bossTask.bossName) && this.target == bossTask.target) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // All four fields feed the hash, matching the fields equals compares, so equal tasks
        // always hash equally.
        int hashCodeComputed = app.util.HashUtils.mixString(app.util.HashUtils.mixString(this.taskKey.hashCode() * 31, 31, this.taskName), 31, this.bossName);
        return Integer.hashCode(this.target) + hashCodeComputed;
    }

    @Override
    public final String toString() {
        return "P00(taskKey=" + this.taskKey + ", taskName=" + this.taskName + ", bossName=" + this.bossName + ", target=" + this.target + ")";
    }
}
