/*
 * Applies the buff overlay settings dialog when it is confirmed. It reads two switches, five seek
 * bars and a layout-mode spinner and writes each value to the buff preferences. It then tells the
 * service that the config changed, refreshes the activity's views and shows a confirmation
 * message. The list and the widgets are captured at construction and read only on click.
 */
package app.binary;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;

import java.util.List;

public final class BuffOverlaySettingsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SwitchCompat autoStartSwitch;
    public final SwitchCompat hideInactiveSwitch;
    public final SeekBar rootOpacitySeekBar;
    public final SeekBar rowHeightSeekBar;
    public final SeekBar itemsPerRowSeekBar;
    public final SeekBar cellWidthSeekBar;
    public final SeekBar horizontalRowsSeekBar;
    public final List layoutModes;
    public final Spinner layoutModeSpinner;

    public BuffOverlaySettingsListener(MainActivity activity, SwitchCompat autoStartSwitch,
                                       SwitchCompat hideInactiveSwitch, SeekBar rootOpacitySeekBar,
                                       SeekBar rowHeightSeekBar, SeekBar itemsPerRowSeekBar,
                                       SeekBar cellWidthSeekBar, SeekBar horizontalRowsSeekBar,
                                       List layoutModes, Spinner layoutModeSpinner) {
        this.activity = activity;
        this.autoStartSwitch = autoStartSwitch;
        this.hideInactiveSwitch = hideInactiveSwitch;
        this.rootOpacitySeekBar = rootOpacitySeekBar;
        this.rowHeightSeekBar = rowHeightSeekBar;
        this.itemsPerRowSeekBar = itemsPerRowSeekBar;
        this.cellWidthSeekBar = cellWidthSeekBar;
        this.horizontalRowsSeekBar = horizontalRowsSeekBar;
        this.layoutModes = layoutModes;
        this.layoutModeSpinner = layoutModeSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean checked = autoStartSwitch.isChecked();
        MainActivity activity = this.activity;
        // Each setting gets its own editor and an asynchronous apply(), so the writes are queued
        // independently rather than in a single batch.
        AppDataUtils.getBuffPreferences(activity).edit().putBoolean("buff_overlay_auto_start", checked).apply();
        boolean checked2 = hideInactiveSwitch.isChecked();
        AppDataUtils.getBuffPreferences(activity).edit().putBoolean("buff_overlay_hide_inactive", checked2).apply();
        // A seek bar starts at 0, so an offset moves it into the stored range. For example,
        // progress 0 stores 10 percent and progress 90 stores 100; the clamp holds values from 10
        // to 100 even if the bar's max allows more.
        int progress = rootOpacitySeekBar.getProgress() + 10;
        int clamped = Math.max(10, Math.min(100, progress));
        AppDataUtils.getBuffPreferences(activity).edit().putInt("buff_overlay_root_opacity_percent", clamped).apply();
        // Row height is stored in dp from 24 to 96; progress 0 gives 24.
        int progress2 = rowHeightSeekBar.getProgress() + 24;
        int clamped2 = Math.max(24, Math.min(96, progress2));
        AppDataUtils.getBuffPreferences(activity).edit().putInt("buff_overlay_row_height_dp", clamped2).apply();
        // Items per row are stored from 1 to 6; progress 0 gives 1.
        int progress3 = itemsPerRowSeekBar.getProgress() + 1;
        int clamped3 = Math.max(1, Math.min(6, progress3));
        AppDataUtils.getBuffPreferences(activity).edit().putInt("buff_overlay_items_per_row", clamped3).apply();
        // Horizontal cell width is stored in dp from 64 to 240; progress 0 gives 64.
        int progress4 = cellWidthSeekBar.getProgress() + 64;
        int clamped4 = Math.max(64, Math.min(240, progress4));
        AppDataUtils.getBuffPreferences(activity).edit().putInt("buff_overlay_horizontal_cell_width_dp", clamped4).apply();
        // Horizontal row count is stored from 1 to 4; progress 0 gives 1.
        int progress5 = horizontalRowsSeekBar.getProgress() + 1;
        int clamped5 = Math.max(1, Math.min(4, progress5));
        AppDataUtils.getBuffPreferences(activity).edit().putInt("buff_overlay_horizontal_rows", clamped5).apply();
        // The spinner position is clamped into the list's bounds, so get() stays in range. For
        // example, a position of -1 maps to 0.
        int clamped6 = Prefs.clamp(layoutModeSpinner.getSelectedItemPosition(), 0, layoutModes.size() - 1);
        String mode = (String) layoutModes.get(clamped6);
        // Only "horizontal", in any letter case, is stored as horizontal; every other mode string
        // is stored as "vertical".
        AppDataUtils.getBuffPreferences(activity).edit().putString("buff_overlay_layout_mode", !"horizontal".equalsIgnoreCase(mode) ? "vertical" : "horizontal").apply();
        // Sent after all preference writes have been queued, so the service is notified once for
        // the whole change.
        activity.sendServiceAction("com.m1i.lli.action.BUFF_CONFIG_CHANGED");
        activity.refreshViews();
        // The confirmation text is passed through UiStrings.lookup before it is shown.
        activity.showMessage(UiStrings.lookup("\ubc84\ud504 \uc624\ubc84\ub808\uc774 \uc124\uc815 \uc801\uc6a9"));
    }
}
