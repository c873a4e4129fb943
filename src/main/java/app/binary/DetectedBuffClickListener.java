/*
 * Item listener of the detected-buff list: a click opens the buff register/edit dialog for the
 * detected row at the clicked position, so the user can register that buff.
 */
package app.binary;

import android.content.DialogInterface;

import com.m1i.lli.MainActivity;

import java.util.List;

public final class DetectedBuffClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /** The detected rows, in the order of the list's labels. */
    public final List detected;
    public final int mode;

    public DetectedBuffClickListener(MainActivity activity, List detected, int mode) {
        this.activity = activity;
        this.detected = detected;
        this.mode = mode;
    }

    /** which is the clicked position, and so the index of the row in detected. */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.handleBuffRowClick((BuffMonitorRow) this.detected.get(which));
    }
}
