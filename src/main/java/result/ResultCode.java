/*
 * The value a function returns when it has nothing to report.
 */
package result;

import kotlin.Unit;

public final class ResultCode {

    /**
     * Kotlin's Unit.
     */
    public static final Object UNIT = Unit.INSTANCE;

    private ResultCode() {
    }
}
