/*
 * A shared reference to one value that a job sets and another thread or a later call reads.
 */
package runtime;

public final class ResultBox {

    /**
     * The held value; null until something is stored.
     */
    public Object result;

    /**
     * An empty box; kind is 0 wherever the app makes one, and every kind holds one value.
     */
    public ResultBox(int kind) {
    }
}
