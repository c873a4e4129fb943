/*
 * Saves minimap overlay settings when the dialog button is pressed. onClick reads seven switches
 * and two seek bars that the dialog passed in, and writes all of them in one SharedPreferences
 * edit. It then sends a MINIMAP_CONFIG_CHANGED action to the service, refreshes the activity views
 * and shows a localized confirmation toast. The which-button argument is ignored, so this listener
 * must only be attached to the button that should apply settings.
 */
package app.binary;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;

public final class MinimapConfigListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final SwitchCompat autoStartSwitch;
    public final SwitchCompat selfOnlySwitch;
    public final SwitchCompat impOrbSwitch;
    public final SwitchCompat birdNestSwitch;
    public final SwitchCompat catEventSwitch;
    public final SwitchCompat waterwaySymbolSwitch;
    public final SwitchCompat waterwayTictactoeSwitch;
    public final SeekBar overlayOpacitySeekBar;
    public final SeekBar mapOpacitySeekBar;
    public final MainActivity activity;

    public MinimapConfigListener(SharedPreferences sharedPreferences, SwitchCompat autoStartSwitch, SwitchCompat selfOnlySwitch, SwitchCompat impOrbSwitch, SwitchCompat birdNestSwitch, SwitchCompat catEventSwitch, SwitchCompat waterwaySymbolSwitch, SwitchCompat waterwayTictactoeSwitch, SeekBar overlayOpacitySeekBar, SeekBar mapOpacitySeekBar, MainActivity mainActivity) {
        this.prefs = sharedPreferences;
        this.autoStartSwitch = autoStartSwitch;
        this.selfOnlySwitch = selfOnlySwitch;
        this.impOrbSwitch = impOrbSwitch;
        this.birdNestSwitch = birdNestSwitch;
        this.catEventSwitch = catEventSwitch;
        this.waterwaySymbolSwitch = waterwaySymbolSwitch;
        this.waterwayTictactoeSwitch = waterwayTictactoeSwitch;
        this.overlayOpacitySeekBar = overlayOpacitySeekBar;
        this.mapOpacitySeekBar = mapOpacitySeekBar;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // All nine values go into a single editor committed with apply, so they land together.
        // Seek bar progress is offset by 10: progress 0 stores 10 percent and progress 55 stores
        // 65. Unlike the overlay opacity in OverlaySettingsListener, no clamp is applied here, so
        // the stored range depends only on the seek bar's max.
        this.prefs.edit().putBoolean("minimap_auto_start", this.autoStartSwitch.isChecked()).putBoolean("minimap_show_self_only", this.selfOnlySwitch.isChecked()).putBoolean("minimap_show_imp_orb", this.impOrbSwitch.isChecked()).putBoolean("minimap_show_bird_nest", this.birdNestSwitch.isChecked()).putBoolean("minimap_show_cat_event", this.catEventSwitch.isChecked()).putBoolean("minimap_show_waterway_symbol", this.waterwaySymbolSwitch.isChecked()).putBoolean("minimap_show_waterway_tictactoe", this.waterwayTictactoeSwitch.isChecked()).putInt("minimap_overlay_opacity_percent", this.overlayOpacitySeekBar.getProgress() + 10).putInt("minimap_map_opacity_percent", this.mapOpacitySeekBar.getProgress() + 10).apply();
        MainActivity mainActivity = this.activity;
        // apply updates the in-memory preferences before it returns, so the service action sent
        // next already sees the new values if it reads them in the same process.
        mainActivity.sendServiceAction("com.m1i.lli.action.MINIMAP_CONFIG_CHANGED");
        mainActivity.refreshViews();
        String message = UiStrings.lookup("\ubbf8\ub2c8\ub9f5 \uc624\ubc84\ub808\uc774 \uc124\uc815 \uc801\uc6a9");
        mainActivity.showToast(message);
    }
}
