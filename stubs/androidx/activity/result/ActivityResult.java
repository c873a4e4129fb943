/*
 * Stand-in for androidx.activity.result.ActivityResult, which Maven Central does not serve: the
 * result code an activity started for a result sent back, as ActivityResultHandler reads it.
 */
package androidx.activity.result;

public final class ActivityResult {
    private final int resultCode;

    /**
     * The result with resultCode.
     */
    public ActivityResult(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The code the started activity set, such as Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public int getResultCode() {
        return this.resultCode;
    }
}
