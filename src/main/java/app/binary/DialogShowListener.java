/*
 * Wires the save and delete buttons of a configuration dialog when it is shown, handing on the
 * inputs, lists and row it was built with. The save button gets a DialogSaveListener carrying
 * every captured value. The delete button gets a BuffDeleteClickListener carrying only the
 * activity, row, label and dialog. The buttons are read from the dialog's menu holder each time
 * onShow runs.
 */
package app.binary;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;

import app.event.ConfigDialog;
import app.event.MenuHolder;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final ConfigDialog dialog;
    public final MainActivity activity;
    public final BuffMonitorRow config;
    public final SwitchCompat toggle;
    public final BuffConfig server;
    public final EditText nameInput;
    public final List items;
    public final Spinner regionSpinner;
    public final ArrayList entries;
    public final EditText hostInput;
    public final EditText portInput;
    public final String label;

    /**
     * Constructor order differs from field order; onShow passes the same values on to
     * DialogSaveListener in this constructor order.
     */
    public DialogShowListener(
            EditText nameInput,
            EditText hostInput,
            EditText portInput,
            Spinner regionSpinner,
            SwitchCompat toggle,
            MainActivity activity,
            ConfigDialog dialog,
            String label,
            ArrayList entries,
            List items,
            BuffMonitorRow config,
            BuffConfig server
    ) {
        this.dialog = dialog;
        this.activity = activity;
        this.config = config;
        this.toggle = toggle;
        this.server = server;
        this.nameInput = nameInput;
        this.items = items;
        this.regionSpinner = regionSpinner;
        this.entries = entries;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.label = label;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ConfigDialog dialog = this.dialog;
        MenuHolder menuHolder = dialog.menu;
        Button button = menuHolder.saveButton;
        // setOnClickListener replaces any earlier listener, so showing the dialog again does not
        // stack handlers.
        button.setOnClickListener(new DialogSaveListener(nameInput, hostInput, portInput, regionSpinner, toggle, activity, dialog, label, entries, items, config, server));
        button = menuHolder.deleteButton;
        // Delete needs only the row, its label and the dialog, not the edited inputs.
        button.setOnClickListener(new BuffDeleteClickListener(activity, config, label, dialog));
    }
}
