/*
 * Immutable result of a battle upload: a success flag plus upload key, view link and error text.
 * equals compares all four fields through Intrinsics.areEqual, and hashCode combines the same four.
 * The five-argument constructor blanks chosen strings to "" and then delegates to the
 * four-argument one.
 */
package app.binary;

import app.util.HashUtils;

import kotlin.jvm.internal.Intrinsics;

public final class MobileBattleUploadResult {
    public final boolean ok;

    public final String uploadKey;

    public final String viewUrl;

    public final String errorMessage;

    public MobileBattleUploadResult(boolean ok, String uploadKey, String viewUrl, String errorMessage) {
        this.ok = ok;
        this.uploadKey = uploadKey;
        this.viewUrl = viewUrl;
        this.errorMessage = errorMessage;
    }

    // Bits 2, 4 and 8 of blankMask replace uploadKey, viewUrl and errorMessage with "".
    public MobileBattleUploadResult(boolean ok, String uploadKey, String viewUrl, String errorMessage, int blankMask) {
        // For example, blankMask 6 sets bits 2 and 4, so uploadKey and viewUrl become "" while
        // errorMessage is kept; any other bits of blankMask have no effect.
        this(ok, (blankMask & 2) != 0 ? "" : uploadKey, (blankMask & 4) != 0 ? "" : viewUrl, (blankMask & 8) != 0 ? "" : errorMessage);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MobileBattleUploadResult)) {
            return false;
        }
        MobileBattleUploadResult that = (MobileBattleUploadResult) other;
        return this.ok == that.ok && Intrinsics.areEqual(this.uploadKey, that.uploadKey) && Intrinsics.areEqual(this.viewUrl, that.viewUrl) && Intrinsics.areEqual(this.errorMessage, that.errorMessage);
    }

    public final int hashCode() {
        int result = Boolean.hashCode(this.ok);
        // Starts from ok's Boolean hash times 31, mixes in uploadKey and then viewUrl with factor
        // 31, and adds errorMessage's own hash last.
        return this.errorMessage.hashCode() + HashUtils.mixString(HashUtils.mixString(result * 31, 31, this.uploadKey), 31, this.viewUrl);
    }

    public final String toString() {
        return "MobileBattleUploadResult(ok=" + this.ok + ", uploadKey=" + this.uploadKey + ", viewUrl=" + this.viewUrl + ", errorMessage=" + this.errorMessage + ')';
    }
}
