/*
 * The four completion fields of a character record: the unsigned completion flag and the three
 * 64-bit values that follow it.
 */
package app.binary;

public final class CompletionState {
    /** The 32-bit completion flag, widened as unsigned. */
    public final long code;
    public final long first;
    public final long second;
    public final long third;

    public CompletionState(long code, long first, long second, long third) {
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
