/*
 * Data event that androidx.activity.p kind 0 hands, with its dispatcher, to an h_2 posted on the
 * dispatcher's queue. Nothing in the app reads a member of it.
 */
package androidx.activity;

public final class d0_2 {
}
