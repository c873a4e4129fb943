/*
 * Immutable outcome of a load, pairing a success flag with a message; equals and hashCode both
 * read both fields, so two results match only when the flag and the text agree.
 */
package app.binary;

public final class LoadResult {
    public final boolean success;
    public final String message;

    /**
     * The message comes first and the flag second, which is the reverse of the field order.
     */
    public LoadResult(String message, boolean success) {
        this.success = success;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof LoadResult) {
                LoadResult loadResult = (LoadResult) obj;
                if (this.success == loadResult.success && this.message.equals(loadResult.message)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return message.hashCode() + (Boolean.hashCode(success) * 31);
    }

    @Override
    public final String toString() {
        return "LoadResult(success=" + success + ", message=" + message + ")";
    }
}
