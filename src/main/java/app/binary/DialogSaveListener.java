/*
 * Save button of the buff edit dialog. It takes the edited buff entry (the existing BuffConfig, or
 * a new one for the row's buff and the dialog's character), sets it from the inputs, puts it into
 * the saved items in place of any entry for the same buff and character, saves the items, tells
 * the service that the buff config changed, redraws the buff list, shows a message and closes the
 * dialog. This mirrors BuffDeleteClickListener.
 */
package app.binary;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import app.event.ConfigDialog;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class DialogSaveListener implements View.OnClickListener {
    /** The display name input. */
    public final EditText nameInput;
    /** The cooldown input, in seconds. */
    public final EditText hostInput;
    /** The colour input (#RRGGBB). */
    public final EditText portInput;
    /** Picks the cooldown start basis; its position indexes items. */
    public final Spinner regionSpinner;
    /** The show (enabled) switch. */
    public final SwitchCompat toggle;
    public final MainActivity activity;
    public final ConfigDialog dialog;
    /** Character the entry belongs to. */
    public final String label;
    /** The saved buff items (BuffConfig), as AppDataUtils.loadBuffItems gives them. */
    public final ArrayList entries;
    /** Stored cooldown start modes ("immediate", "after_buff_end") in the spinner's order. */
    public final List items;
    /** The buff row the dialog was opened for. */
    public final BuffMonitorRow config;
    /** The existing entry being edited, or null when the buff is being registered. */
    public final BuffConfig server;

    public DialogSaveListener(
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
        this.nameInput = nameInput;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.regionSpinner = regionSpinner;
        this.toggle = toggle;
        this.activity = activity;
        this.dialog = dialog;
        this.label = label;
        this.entries = entries;
        this.items = items;
        this.config = config;
        this.server = server;
    }

    @Override
    public final void onClick(View view) {
        BuffConfig item = this.server;
        if (item == null) {
            // A new entry goes after the saved ones; saveBuffItems renumbers the order.
            item = new BuffConfig();
            item.buffId = this.config.buffId;
            item.buffName = this.config.name;
            item.characterName = this.label;
            item.order = this.entries.size();
        }
        item.enabled = this.toggle.isChecked();
        item.displayName = this.nameInput.getText().toString().trim();
        // Text that is not a whole number counts as 0; saveBuffItems keeps it within 0..86400.
        try {
            item.cooldownSeconds = Integer.parseInt(this.hostInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            item.cooldownSeconds = 0;
        }
        int position = RangesKt.coerceIn(this.regionSpinner.getSelectedItemPosition(), 0, this.items.size() - 1);
        item.cooldownStartMode = (String) this.items.get(position);
        item.displayColorHex = AppDataUtils.normalizeHexColor(this.portInput.getText().toString());
        // The edited entry replaces every saved entry for the same buff and character, as delete
        // removes them.
        this.entries.removeIf(new EntityPredicate(0, item.buffId, AppDataUtils.normalizeLower(item.characterName)));
        this.entries.add(item);
        AppDataUtils.saveBuffItems(this.activity, this.entries);
        this.activity.sendServiceAction("com.m1i.lli.action.BUFF_CONFIG_CHANGED");
        this.activity.showBuffList(this.activity.buffs);
        this.activity.showMessage(UiStrings.lookup("버프 등록 저장"));
        this.dialog.dismiss();
    }
}
