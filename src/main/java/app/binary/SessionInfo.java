/*
 * Immutable value for a signed-in session: a token, display name, email and numeric user id.
 * equals compares all four fields and calls equals on the three strings directly, so those strings
 * must be non-null for equals and hashCode. toString prints the token along with the other fields.
 */
package app.binary;

import app.util.HashUtils;

public final class SessionInfo {
    public final String sessionToken;
    public final String displayName;
    public final String email;
    public final long userId;

    public SessionInfo(String sessionToken, String displayName, String email, long userId) {
        this.sessionToken = sessionToken;
        this.displayName = displayName;
        this.email = email;
        this.userId = userId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SessionInfo)) return false;
        SessionInfo s = (SessionInfo) obj;
        if (!this.sessionToken.equals(s.sessionToken)) return false;
        if (!this.displayName.equals(s.displayName)) return false;
        if (!this.email.equals(s.email)) return false;
        return this.userId == s.userId;
    }

    @Override
    public final int hashCode() {
        // Folds the token, display name and email with a multiplier of 31, then adds the user id's
        // hash, so equal sessions hash the same.
        int hash = HashUtils.mixString(HashUtils.mixString(this.sessionToken.hashCode() * 31, 31, this.displayName), 31,
                this.email);
        return Long.hashCode(this.userId) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("S1(sessionToken=").append(this.sessionToken)
                .append(", displayName=").append(this.displayName)
                .append(", email=").append(this.email)
                .append(", userId=").append(this.userId)
                .append(")");
        return sb.toString();
    }
}
