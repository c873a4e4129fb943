/*
 * Stands in for a result that could not be made: holds the failure so that callers can tell it
 * from a real value with instanceof.
 */
package result;

public final class ErrorResult {

    /**
     * The failure.
     */
    public final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }
}
