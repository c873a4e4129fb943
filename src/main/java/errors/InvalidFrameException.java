/*
 * A WebSocket frame that fails validation, such as a text frame whose payload is not UTF-8; it
 * carries the library's own validation failure as its cause.
 */
package errors;

public final class InvalidFrameException extends Exception {

    /**
     * The failure for cause, the library's validation error.
     */
    public InvalidFrameException(Throwable cause) {
        super(cause);
    }
}
