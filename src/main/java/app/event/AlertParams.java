/*
 * The dialog settings as some screens reach them: the same object as DialogParams, which
 * ClusterResult creates as an AlertParams so that a cast to either type works.
 */
package app.event;

import android.content.Context;

public class AlertParams extends DialogParams {
    public AlertParams(Context context) {
        super(context);
    }
}
