/*
 * A shared int that several objects read and change: the code-load attempt counter that the UI
 * thread shows, or the index of the keyword rule being edited (-1 for none).
 */
package runtime;

public final class ProgressState {

    /**
     * The shared value; 0 at construction.
     */
    public int attempt;
}
