/*
 * Stateless Supplier whose get always returns Boolean.FALSE.
 */
package app.binary;

import java.util.function.Supplier;

public final class FalseSupplier implements Supplier {
    @Override
    public final Object get() {
        return Boolean.FALSE;
    }
}
