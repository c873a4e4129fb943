/*
 * Applies the DPS overlay settings dialog when its button is pressed. onClick sends the mode
 * toggle only on a change, then stores auto-start and opacity in the laymini_overlay preferences.
 * Next it copies the ten checkbox states into MainActivity fields and sends all settings to
 * CaptureService in one OVERLAY_VISIBILITY_SET intent. The fields are assigned before the intent
 * reads them back as extras, so the service gets the same values the activity now holds. Finally
 * the views are refreshed and a toast confirms.
 */
package app.binary;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

public final class OverlaySettingsListener implements DialogInterface.OnClickListener {
    public final SwitchCompat modeSwitch;
    public final MainActivity activity;
    public final SwitchCompat autoStartSwitch;
    public final SeekBar opacitySeekBar;
    public final CheckBox showTotalBox;
    public final CheckBox showTimeBox;
    public final CheckBox showCritBox;
    public final CheckBox showAddBox;
    public final CheckBox showPowerBox;
    public final CheckBox showFastBox;
    public final CheckBox showAwakeningBox;
    public final CheckBox showMonsterInfoBox;
    public final CheckBox showMonsterHealthBox;
    public final CheckBox showMonsterBreakBox;

    public OverlaySettingsListener(SwitchCompat modeSwitch, MainActivity mainActivity, SwitchCompat autoStartSwitch, SeekBar opacitySeekBar, CheckBox showTotalBox, CheckBox showTimeBox, CheckBox showCritBox, CheckBox showAddBox, CheckBox showPowerBox, CheckBox showFastBox, CheckBox showAwakeningBox, CheckBox showMonsterInfoBox, CheckBox showMonsterHealthBox, CheckBox showMonsterBreakBox) {
        this.modeSwitch = modeSwitch;
        this.activity = mainActivity;
        this.autoStartSwitch = autoStartSwitch;
        this.opacitySeekBar = opacitySeekBar;
        this.showTotalBox = showTotalBox;
        this.showTimeBox = showTimeBox;
        this.showCritBox = showCritBox;
        this.showAddBox = showAddBox;
        this.showPowerBox = showPowerBox;
        this.showFastBox = showFastBox;
        this.showAwakeningBox = showAwakeningBox;
        this.showMonsterInfoBox = showMonsterInfoBox;
        this.showMonsterHealthBox = showMonsterHealthBox;
        this.showMonsterBreakBox = showMonsterBreakBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean isChecked = this.modeSwitch.isChecked();
        MainActivity mainActivity = this.activity;
        // The mode action is a toggle rather than a set, so it is sent only when the switch
        // differs from compactMode. compactMode is then updated to match.
        if (isChecked != mainActivity.compactMode) {
            mainActivity.sendServiceAction("com.m1i.lli.action.OVERLAY_MODE_TOGGLE");
            mainActivity.compactMode = this.modeSwitch.isChecked();
        }
        boolean isChecked2 = this.autoStartSwitch.isChecked();
        // Auto-start and opacity are written through two separate editors, each applied on its
        // own, to the same preferences file.
        mainActivity.getSharedPreferences("laymini_overlay", 0).edit().putBoolean("overlay_auto_start", isChecked2).apply();
        // Progress is offset by 10 and clamped to 10..100, so progress 0 stores 10, 55 stores 65,
        // and 95 or more stores 100.
        int opacity = Prefs.clamp(this.opacitySeekBar.getProgress() + 10, 10, 100);
        mainActivity.getSharedPreferences("laymini_overlay", 0).edit().putInt("overlay_root_opacity_percent", opacity).apply();
        // The checkboxes map in order: total, time, crit, add, power, fast, awakening, monster
        // info, monster health and monster break, into the fields named here. The overlay_show_*
        // extras below read these same fields, so each field must stay paired with its extra.
        mainActivity.overlayShowTotal = this.showTotalBox.isChecked();
        mainActivity.overlayShowTime = this.showTimeBox.isChecked();
        mainActivity.overlayShowCrit = this.showCritBox.isChecked();
        mainActivity.overlayShowAdd = this.showAddBox.isChecked();
        mainActivity.overlayShowPower = this.showPowerBox.isChecked();
        mainActivity.overlayShowFast = this.showFastBox.isChecked();
        mainActivity.overlayShowAwakening = this.showAwakeningBox.isChecked();
        mainActivity.overlayShowMonsterInfo = this.showMonsterInfoBox.isChecked();
        mainActivity.overlayShowMonsterHealth = this.showMonsterHealthBox.isChecked();
        mainActivity.overlayShowMonsterBreak = this.showMonsterBreakBox.isChecked();
        Intent intent = new Intent(mainActivity, CaptureService.class);
        intent.setAction("com.m1i.lli.action.OVERLAY_VISIBILITY_SET");
        intent.putExtra("overlay_auto_start", this.autoStartSwitch.isChecked());
        // This extra is progress + 10 without the clamp, so it equals the stored percentage only
        // while progress stays within 0..90.
        intent.putExtra("overlay_root_opacity_percent", this.opacitySeekBar.getProgress() + 10);
        intent.putExtra("overlay_show_total", mainActivity.overlayShowTotal);
        intent.putExtra("overlay_show_time", mainActivity.overlayShowTime);
        intent.putExtra("overlay_show_crit", mainActivity.overlayShowCrit);
        intent.putExtra("overlay_show_add", mainActivity.overlayShowAdd);
        intent.putExtra("overlay_show_power", mainActivity.overlayShowPower);
        intent.putExtra("overlay_show_fast", mainActivity.overlayShowFast);
        intent.putExtra("overlay_show_awakening", mainActivity.overlayShowAwakening);
        intent.putExtra("overlay_show_monster_info", mainActivity.overlayShowMonsterInfo);
        intent.putExtra("overlay_show_monster_health", mainActivity.overlayShowMonsterHealth);
        intent.putExtra("overlay_show_monster_break", mainActivity.overlayShowMonsterBreak);
        // startService delivers the settings to CaptureService through the action. refreshViews
        // then redraws the activity from the updated fields.
        mainActivity.startService(intent);
        mainActivity.refreshViews();
        String message = UiStrings.lookup("DPS 오버레이 설정 적용");
        mainActivity.showToast(message);
    }
}
