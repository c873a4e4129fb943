/*
 * Stand-in for androidx.activity.result.ActivityResultCallback, which Maven Central does not
 * serve: receives the parsed result of a launch registered with
 * ComponentActivity.registerForActivityResult.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    /**
     * Called on the main thread with the result the contract parsed.
     */
    void onActivityResult(O result);
}
