/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher, which Maven Central does not
 * serve: starts the activity of a registered contract for input, whose result then goes to the
 * registered callback.
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    /**
     * Starts the activity that the contract makes for input.
     */
    public abstract void launch(I input);
}
