/*
 * The buff edit dialog: an AlertDialog whose positive button saves and whose neutral button
 * deletes. Once the dialog has built its views it records both buttons in menu, so its
 * OnShowListener can put its own click handlers on them; the buttons then no longer close the
 * dialog by themselves, and those handlers call dismiss when their work is done.
 */
package app.event;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public final class ConfigDialog extends AlertDialog {
    /** The save and delete buttons; both are set by the time the OnShowListener runs. */
    public final MenuHolder menu = new MenuHolder();

    public ConfigDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menu.saveButton = getButton(BUTTON_POSITIVE);
        menu.deleteButton = getButton(BUTTON_NEUTRAL);
    }
}
