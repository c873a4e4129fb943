/*
 * One-argument function whose job is picked by the kind given at construction. Kind 11 prints a
 * byte as two uppercase hex digits, kind 18 turns a buff row into its footer line, and kinds 21 to
 * 27 pick the sort keys of BuffLog's map entries: user then target of a UserTargetKey, user,
 * target and skill index of a SkillKey, and user then buff index of a BuffKey. Any other kind falls through to kind 11.
 */
package app.binary;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class FieldFunction implements Function1 {
    /** Selects the job in invoke. */
    public final int kind;

    /**
     * The function of the given kind.
     */
    public FieldFunction(int kind) {
        this.kind = kind;
    }

    /**
     * The result of this kind's job for value: a String for kinds 11 and 18, a Long or Integer
     * key for kinds 21 to 27.
     */
    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 18: {
                // The footer line follows the app's buff label, name / remaining; for example
                // name X and remaining 12s give "X / 12s".
                BuffMonitorRow row = (BuffMonitorRow) value;
                return row.name + " / " + row.remainingText;
            }
            case 21:
                return ((UserTargetKey) ((Map.Entry) value).getKey()).userId;
            case 22:
                return ((UserTargetKey) ((Map.Entry) value).getKey()).targetId;
            case 23:
                return ((SkillKey) ((Map.Entry) value).getKey()).userId;
            case 24:
                return ((SkillKey) ((Map.Entry) value).getKey()).targetId;
            case 25:
                return ((SkillKey) ((Map.Entry) value).getKey()).skillIndex;
            case 26:
                return ((BuffKey) ((Map.Entry) value).getKey()).userId;
            case 27:
                return ((BuffKey) ((Map.Entry) value).getKey()).buffIndex;
            default:
                // Masking with 0xff keeps the byte unsigned, so byte -1 prints "FF".
                return String.format("%02X", ((Byte) value).byteValue() & 0xff);
        }
    }
}
