/*
 * A scope that is held while a piece of work runs and released when it ends; app.event.PostedJob
 * kind 1 runs the work and then calls release in a finally block, so the scope is let go even when
 * the work throws.
 */
package app.event;

public interface ScopedRunnable {
    /** Ends the scope, letting whatever waits on it go on. */
    void release();
}
