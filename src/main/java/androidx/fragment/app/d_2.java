/*
 * Unchecked exception for a state the code does not expect: a comparator kind with no case, or a
 * WebSocket frame that fails validation, wrapped with its cause.
 */
package androidx.fragment.app;

public final class d_2 extends RuntimeException {

    /**
     * An exception with no message or cause.
     */
    public d_2() {
        super();
    }

    /**
     * Wraps cause, whose message becomes this exception's message.
     */
    public d_2(Throwable cause) {
        super(cause);
    }
}
