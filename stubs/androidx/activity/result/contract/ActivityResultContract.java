/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContract, which Maven Central does
 * not serve: how an input becomes the Intent to start, and how the activity's answer becomes the
 * result.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {

    /**
     * The Intent that starts the activity for input.
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * The result for the code and data the activity sent back.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
