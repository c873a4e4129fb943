/*
 * Immutable value of an account code hex string, an attendance-checked flag and a nextOffset.
 * Equality and hashing are field-wise, so two snapshots are equal only when all three match.
 */
package app.binary;

public final class AttendanceSnapshot {
    public final String accountCodeHex;
    public final boolean attendanceChecked;
    public final int nextOffset;

    /**
     * Arguments come in the order nextOffset, accountCodeHex, attendanceChecked, which differs
     * from the field order.
     */
    public AttendanceSnapshot(int nextOffset, String accountCodeHex, boolean attendanceChecked) {
        this.accountCodeHex = accountCodeHex;
        this.attendanceChecked = attendanceChecked;
        this.nextOffset = nextOffset;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttendanceSnapshot that)) {
            return false;
        }
        return accountCodeHex.equals(that.accountCodeHex)
                && attendanceChecked == that.attendanceChecked
                && nextOffset == that.nextOffset;
    }

    @Override
    public final int hashCode() {
        // accountCodeHex must be non-null, since both equals and hashCode call methods on it
        // directly.
        int result = accountCodeHex.hashCode();
        result = 31 * result + Boolean.hashCode(attendanceChecked);
        result = 31 * result + Integer.hashCode(nextOffset);
        return result;
    }

    @Override
    public final String toString() {
        // The printed tag is P13 rather than the class name, which matters when searching logs.
        return "P13("
                + "accountCodeHex=" + accountCodeHex + ", "
                + "attendanceChecked=" + attendanceChecked + ", "
                + "nextOffset=" + nextOffset
                + ")";
    }
}
