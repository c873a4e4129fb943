/*
 * Keeps what the app learns about one sign-in session while it is in use: the homework service's
 * result for a session token the server refused, so later requests with that token end at once
 * instead of going to the server again. flush drops everything; LoginCompleteTask calls it before a
 * new session is installed. All methods are synchronized on the single INSTANCE.
 */
package app.binary;

import java.util.HashMap;

public final class SessionCache {
    public static final SessionCache INSTANCE = new SessionCache();
    public final HashMap<String, SyncResult> resultsByToken = new HashMap<>();

    /** The result stored for the token, or null when there is none. */
    public final synchronized SyncResult get(String token) {
        return resultsByToken.get(token);
    }

    /** Stores the result that later requests with the token return. */
    public final synchronized void put(String token, SyncResult result) {
        resultsByToken.put(token, result);
    }

    /** Drops every stored result. */
    public final synchronized void flush() {
        resultsByToken.clear();
    }
}
