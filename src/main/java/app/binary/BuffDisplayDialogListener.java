/*
 * Applies the buff display dialog's choices when its button is clicked. It saves the display mode
 * and the always-show flag to the buff preferences, stores the selected buff list, and notifies
 * the service that the config changed. It then redraws the buff list and shows a toast. Each
 * instance captures the activity, the dialog's widgets and the selection list at construction.
 */
package app.binary;

import android.content.DialogInterface;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class BuffDisplayDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List modes;
    public final Spinner modeSpinner;
    public final SwitchCompat alwaysShowSwitch;
    public final ArrayList selectedBuffs;

    public BuffDisplayDialogListener(MainActivity activity, List modes, Spinner modeSpinner, SwitchCompat alwaysShowSwitch, ArrayList selectedBuffs) {
        this.activity = activity;
        this.modes = modes;
        this.modeSpinner = modeSpinner;
        this.alwaysShowSwitch = alwaysShowSwitch;
        this.selectedBuffs = selectedBuffs;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int selectedPos = modeSpinner.getSelectedItemPosition();
        // The spinner position is clamped into the modes list, so a position of -1 maps to the
        // first mode. modes must be non-empty, since coerceIn rejects the range 0..-1.
        int clampedPos = RangesKt.coerceIn(selectedPos, 0, modes.size() - 1);
        String mode = (String) modes.get(clampedPos);
        MainActivity activity = this.activity;
        // Only registered_plus_other, in any letter case, is stored as such; every other mode
        // string is saved as registered.
        AppDataUtils.getBuffPreferences(activity)
                .edit()
                .putString(
                        "buff_display_mode",
                        !"registered_plus_other".equalsIgnoreCase(mode)
                                ? "registered"
                                : "registered_plus_other"
                ).apply();
        boolean isChecked = alwaysShowSwitch.isChecked();
        AppDataUtils.getBuffPreferences(activity)
                .edit()
                .putBoolean("show_registered_always", isChecked)
                .apply();
        // saveBuffItems sorts by order, so the order chosen in the move list is written into it.
        for (int i = 0; i < selectedBuffs.size(); i++) {
            ((BuffConfig) selectedBuffs.get(i)).order = i;
        }
        // The items are saved before the change action is sent, so the notification always follows
        // the saved state.
        AppDataUtils.saveBuffItems(activity, selectedBuffs);
        String serviceAction = "com.m1i.lli.action.BUFF_CONFIG_CHANGED";
        activity.sendServiceAction(serviceAction);
        // The list redrawn is the activity's buffs field, not the captured selectedBuffs.
        ArrayList buffItems = activity.buffs;
        activity.showBuffList(buffItems);
        String msgKey = UiStrings.lookup("버프 설정 적용");
        activity.showToast(msgKey);
    }
}
