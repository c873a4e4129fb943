/*
 * Holds the state value that androidx.activity.p kind 0 reads before posting a data event.
 */
package androidx.activity;

public final class q_2 {
    /** The state value; 0 until set. */
    public static int s_3;

    private q_2() {
    }
}
