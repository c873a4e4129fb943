/*
 * The button row of a ConfigDialog: its save and delete buttons, filled in once the dialog has
 * built its views, so an OnShowListener can give them click handlers of its own.
 */
package app.event;

import android.widget.Button;

public final class MenuHolder {
    /** The dialog's positive button. */
    public Button saveButton;
    /** The dialog's neutral button. */
    public Button deleteButton;
}
