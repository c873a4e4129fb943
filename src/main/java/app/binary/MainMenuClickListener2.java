/*
 * Turns taps on the main screen's controls into actions on the owning MainActivity. The integer id
 * fixed at construction selects the action, so one class serves many buttons. Each branch does one
 * of four things: it forwards to an activity method (page or tab switches, snapshot actions, sort
 * keys); it toggles an overlay through the service after checking the draw-over-other-apps
 * permission; it writes a notification preference from a switch's checked state; or it builds a
 * scrollable settings dialog whose apply button hands the created widgets to a separate listener
 * that persists them. Many branches first check activity flags (codeLoading and codeLoaded,
 * accountBusy, studioUploading) and return silently when the check fails. All lasting state lives
 * in the activity; this listener keeps only the activity reference and the id.
 */
package app.binary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.event.DialogParams;
import app.event.ClusterResult;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from its two final fields, so the same instance can be attached to a view and
 * reused for every tap; each onClick re-reads the activity's current flags rather than caching
 * them.
 */
public final class MainMenuClickListener2 implements View.OnClickListener {
    /**
     * Every branch reads and writes state through this reference, including public fields such as
     * dpsOverlayShown, minimapOverlayShown and accountBusy, so those fields are shared with the activity's own
     * code.
     */
    public final MainActivity activity;
    /**
     * Picks the branch in onClick; 0 through 28 have dedicated cases, and any other value,
     * negative ones included, falls to the default case, which sorts by CONTRIBUTION.
     */
    public final int actionId;

    public MainMenuClickListener2(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each case ends with its own return, so there is no fall-through between cases.
        switch (this.actionId) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String displayString = UiStrings.lookup("\uc804\ud22c \uae30\ub85d \uc800\uc7a5 \uc911...");
                // getClass() on the looked-up string throws NullPointerException when lookup
                // returns null, so a missing label fails here rather than inside the activity;
                // later branches repeat this check after each lookup.
                displayString.getClass();
                // The save and upload cases share this entry point and differ only in the action
                // string and the progress label passed with it.
                mainActivity.startDpsSnapshotAction("com.m1i.lli.action.DPS_SNAPSHOT_SAVE", displayString);
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String displayString2 = UiStrings.lookup("\uc804\ud22c \uae30\ub85d \uc5c5\ub85c\ub4dc \uc911...");
                displayString2.getClass();
                mainActivity.startDpsSnapshotAction("com.m1i.lli.action.DPS_SNAPSHOT_UPLOAD", displayString2);
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                mainActivity.showDpsSnapshotHistory();
                return;
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                // The overlay and settings actions run only when loading has finished and
                // succeeded; during loading, or after a failed load, the tap is ignored with no
                // message.
                if (!mainActivity.codeLoading && mainActivity.codeLoaded) {
                    // Without the overlay permission, the system permission screen for this
                    // package is opened and the flag is forced to false, so the UI shows the
                    // overlay as off; the toggle action is not sent, and the user must tap again
                    // after granting.
                    if (!Settings.canDrawOverlays(mainActivity)) {
                        mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                        mainActivity.dpsOverlayShown = false;
                        mainActivity.refreshViews();
                        String displayString3 = UiStrings.lookup("\uc624\ubc84\ub808\uc774 \uad8c\ud55c \uc694\uccad");
                        displayString3.getClass();
                        mainActivity.showMessage(displayString3);
                        return;
                    }
                    // The local flag is flipped after the toggle action is sent, not read back
                    // from the service, so dpsOverlayShown records the state this listener expects the
                    // overlay to be in.
                    mainActivity.sendServiceAction("com.m1i.lli.action.OVERLAY_TOGGLE");
                    mainActivity.dpsOverlayShown = !mainActivity.dpsOverlayShown;
                    mainActivity.refreshViews();
                    // The message is chosen from the flag after it has been flipped, so it reports
                    // the new state.
                    String displayString4 = UiStrings.lookup(mainActivity.dpsOverlayShown ? "DPS \uc624\ubc84\ub808\uc774 \ucf1c\uc9d0" : "DPS \uc624\ubc84\ub808\uc774 \uaebc\uc9d0");
                    displayString4.getClass();
                    mainActivity.showMessage(displayString4);
                    return;
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                if (!mainActivity.codeLoading && mainActivity.codeLoaded) {
                    // The dialog content is a vertical LinearLayout (orientation 1) inside a
                    // ScrollView, so the long list of controls can scroll on small screens; the
                    // padding is converted from dp by the activity.
                    ScrollView scrollView = new ScrollView(mainActivity);
                    LinearLayout root = new LinearLayout(mainActivity);
                    root.setOrientation(1);
                    root.setPadding(mainActivity.dpToPx(16), mainActivity.dpToPx(12), mainActivity.dpToPx(16), mainActivity.dpToPx(4));
                    scrollView.addView(root);
                    String displayString5 = UiStrings.lookup("\ucea1\uccd0\uc2dc\uc791\uc2dc \uc790\ub3d9 \ucf1c\uc9c0\uae30");
                    displayString5.getClass();
                    // The initial value comes from the private "laymini_overlay" preferences (mode
                    // 0), defaulting to true when the key is absent; this branch only reads it,
                    // and writing is left to the apply listener.
                    SwitchCompat autoStartToggle = MainActivity.addToggleSwitch(mainActivity, root, displayString5, mainActivity.getSharedPreferences("laymini_overlay", 0).getBoolean("overlay_auto_start", true));
                    String displayString6 = UiStrings.lookup("\ucef4\ud329\ud2b8 \ubaa8\ub4dc");
                    displayString6.getClass();
                    // Compact mode starts from the activity's in-memory field, not from
                    // preferences, so it reflects whatever the activity currently holds.
                    SwitchCompat combatModeToggle = MainActivity.addToggleSwitch(mainActivity, root, displayString6, mainActivity.compactMode);
                    String displayString7 = UiStrings.lookup("\ubc14\uae65 \ubc30\uacbd \ud22c\uba85\ub3c4");
                    displayString7.getClass();
                    // The stored percent is clamped to 10..100, so a stored 5 shows as 10 and a
                    // stored 150 shows as 100; the later clamps on the same value change nothing.
                    int opacity = Prefs.clamp(mainActivity.getSharedPreferences("laymini_overlay", 0).getInt("overlay_root_opacity_percent", 100), 10, 100);
                    TextView opacityLabel = new TextView(mainActivity);
                    opacityLabel.setText(displayString7 + ": " + Prefs.clamp(opacity, 10, 100) + "%");
                    opacityLabel.setTextSize(12.0f);
                    opacityLabel.setTextColor(ContextCompat.getColor(mainActivity, R.color.lay_text));
                    opacityLabel.setPadding(0, mainActivity.dpToPx(8), 0, 0);
                    root.addView(opacityLabel);
                    SeekBar opacitySeekBar = new SeekBar(mainActivity);
                    // The bar runs 0..90 and is offset by 10 to cover 10..100 percent: a stored 75
                    // becomes progress 65, and progress 0 means 10 percent, so the overlay can
                    // never be set fully transparent.
                    opacitySeekBar.setMax(90);
                    opacitySeekBar.setProgress(Prefs.clamp(opacity, 10, 100) - 10);
                    opacitySeekBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.lay_accent)));
                    opacitySeekBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.lay_accent)));
                    // The label text is built once here with the prefix and percent; keeping it in
                    // step with the moving bar is the job of SeekBarLabelListener, which receives
                    // the label and the same prefix.
                    opacitySeekBar.setOnSeekBarChangeListener(new SeekBarLabelListener(opacityLabel, displayString7, 0));
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bar spans the dialog's
                    // full width.
                    root.addView(opacitySeekBar, new LinearLayout.LayoutParams(-1, -2));
                    String displayString8 = UiStrings.lookup("\ucd1d\ub370\ubbf8\uc9c0");
                    displayString8.getClass();
                    // Each checkbox takes its initial state from a separate activity boolean; the
                    // boxes are passed to the apply listener in this same order, so adding or
                    // reordering one means changing both places.
                    CheckBox damageFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString8, mainActivity.overlayShowTotal);
                    String displayString9 = UiStrings.lookup("\uc2dc\uac04");
                    displayString9.getClass();
                    CheckBox takenFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString9, mainActivity.overlayShowTime);
                    String displayString10 = UiStrings.lookup("\uce58\uba85\ud0c0");
                    displayString10.getClass();
                    CheckBox critFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString10, mainActivity.overlayShowCrit);
                    String displayString11 = UiStrings.lookup("\ucd94\uac00\ud0c0");
                    displayString11.getClass();
                    CheckBox additionalFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString11, mainActivity.overlayShowAdd);
                    String displayString12 = UiStrings.lookup("\uac15\ud0c0");
                    displayString12.getClass();
                    CheckBox strongFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString12, mainActivity.overlayShowPower);
                    String displayString13 = UiStrings.lookup("\uc5f0\ud0c0");
                    displayString13.getClass();
                    CheckBox comboFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString13, mainActivity.overlayShowFast);
                    String displayString14 = UiStrings.lookup("\uac01\uc131");
                    displayString14.getClass();
                    CheckBox awakenFilterCheckBox = MainActivity.addCheckBox(mainActivity, root, displayString14, mainActivity.overlayShowAwakening);
                    String displayString15 = UiStrings.lookup("\ubab9 \uc815\ubcf4");
                    displayString15.getClass();
                    CheckBox monsterInfoToggle = MainActivity.addCheckBox(mainActivity, root, displayString15, mainActivity.overlayShowMonsterInfo);
                    String displayString16 = UiStrings.lookup("\ubab9 \uccb4\ub825/\ud53c\ud574");
                    displayString16.getClass();
                    CheckBox meterToggle = MainActivity.addCheckBox(mainActivity, root, displayString16, mainActivity.overlayShowMonsterHealth);
                    String displayString17 = UiStrings.lookup("\ubab9 \ube0c\ub808\uc774\ud06c");
                    displayString17.getClass();
                    CheckBox breakMeterToggle = MainActivity.addCheckBox(mainActivity, root, displayString17, mainActivity.overlayShowMonsterBreak);
                    // ClusterResult serves as the dialog builder; the title and the custom
                    // scrolling view are set directly on its params.
                    ClusterResult builder = new ClusterResult(mainActivity);
                    String displayString18 = UiStrings.lookup("DPS \uc624\ubc84\ub808\uc774 \uc124\uc815");
                    DialogParams params = builder.params;
                    params.title = displayString18;
                    params.customView = scrollView;
                    String displayString19 = UiStrings.lookup("\uc801\uc6a9");
                    // Nothing is saved until Apply is pressed, when every widget goes to
                    // OverlaySettingsListener to be read; Cancel has no listener, so closing the
                    // dialog that way writes nothing.
                    builder.setPositiveButton(displayString19, new OverlaySettingsListener(combatModeToggle, mainActivity, autoStartToggle, opacitySeekBar, damageFilterCheckBox, takenFilterCheckBox, critFilterCheckBox, additionalFilterCheckBox, strongFilterCheckBox, comboFilterCheckBox, awakenFilterCheckBox, monsterInfoToggle, meterToggle, breakMeterToggle));
                    String displayString20 = UiStrings.lookup("\ucde8\uc18c");
                    builder.setNegativeButton(displayString20, null);
                    builder.show();
                    return;
                }
                return;
            }
            case 5: {
                MainActivity mainActivity = this.activity;
                mainActivity.showDpsSnapshotHistory();
                return;
            }
            case 6: {
                MainActivity mainActivity = this.activity;
                // The buff overlay dialog uses the same loading check and layout skeleton as the
                // DPS dialog, but reads its values from the buff preferences rather than the
                // "laymini_overlay" store.
                if (!mainActivity.codeLoading && mainActivity.codeLoaded) {
                    ScrollView scrollView = new ScrollView(mainActivity);
                    LinearLayout root = new LinearLayout(mainActivity);
                    root.setOrientation(1);
                    root.setPadding(mainActivity.dpToPx(16), mainActivity.dpToPx(12), mainActivity.dpToPx(16), mainActivity.dpToPx(4));
                    scrollView.addView(root);
                    String displayString21 = UiStrings.lookup("\ucea1\uccd0\uc2dc\uc791\uc2dc \uc790\ub3d9 \ucf1c\uc9c0\uae30");
                    displayString21.getClass();
                    // Defaults when keys are absent: auto-start on, hide-inactive off.
                    SwitchCompat buffAutoStartToggle = MainActivity.addToggleSwitch(mainActivity, root, displayString21, AppDataUtils.getBuffPreferences(mainActivity).getBoolean("buff_overlay_auto_start", true));
                    String displayString22 = UiStrings.lookup("\ube44\ud65c\uc131 \ubc84\ud504 \uc228\uae30\uae30");
                    displayString22.getClass();
                    SwitchCompat buffHideInactiveToggle = MainActivity.addToggleSwitch(mainActivity, root, displayString22, AppDataUtils.getBuffPreferences(mainActivity).getBoolean("buff_overlay_hide_inactive", false));
                    String displayString23 = UiStrings.lookup("\ubc14\uae65 \ubc30\uacbd \ud22c\uba85\ub3c4");
                    displayString23.getClass();
                    // addLevelSlider takes a label, a minimum, a maximum, a start value and a
                    // unit, and returns the label and bar it added; the start value is clamped to
                    // the same range first, so a stored 0 opens at 10 percent.
                    SeekBar buffOpacitySeekBar = (SeekBar) MainActivity.addLevelSlider(mainActivity, root, displayString23, 10, 100, Math.max(10, Math.min(100, AppDataUtils.getBuffPreferences(mainActivity).getInt("buff_overlay_root_opacity_percent", 100))), "%").getSecond();
                    String displayString24 = UiStrings.lookup("\ud45c\uc2dc \ubc29\ud5a5");
                    displayString24.getClass();
                    root.addView(mainActivity.createSectionLabel(displayString24));
                    // layoutModes holds the stored values and the adapter holds the display
                    // labels, both in the same order, so spinner position i stands for
                    // layoutModes.get(i); the two lists must stay aligned.
                    List<String> layoutModes = CollectionsKt.listOf(new String[]{"vertical", "horizontal"});
                    Spinner layoutSpinner = new Spinner(mainActivity);
                    ArrayAdapter spinnerAdapter = new ArrayAdapter(mainActivity, R.layout.item_lay_spinner, CollectionsKt.listOf(new String[]{UiStrings.lookup("\uc138\ub85c \ud45c\uc2dc"), UiStrings.lookup("\uac00\ub85c \ud45c\uc2dc")}));
                    spinnerAdapter.setDropDownViewResource(R.layout.item_lay_spinner_dropdown);
                    layoutSpinner.setAdapter(spinnerAdapter);
                    // Any stored mode other than "horizontal" (in any letter case) is treated as
                    // vertical: "HORIZONTAL" selects index 1, while an unknown value such as
                    // "grid" selects index 0.
                    int selection = layoutModes.indexOf("horizontal".equalsIgnoreCase(AppDataUtils.getBuffPreferences(mainActivity).getString("buff_overlay_layout_mode", "vertical")) ? "horizontal" : "vertical");
                    if (selection < 0) {
                        selection = 0;
                    }
                    // The selection is set without animation and before the selection listener is
                    // attached further down.
                    layoutSpinner.setSelection(selection, false);
                    root.addView(layoutSpinner, new LinearLayout.LayoutParams(-1, -2));
                    String displayString25 = UiStrings.lookup("\ubc84\ud504 1\uc904 \ub192\uc774");
                    displayString25.getClass();
                    // Row height ranges over 24..96 dp and defaults to 42.
                    SeekBar verticalRowHeightSeekBar = (SeekBar) MainActivity.addLevelSlider(mainActivity, root, displayString25, 24, 96, Math.max(24, Math.min(96, AppDataUtils.getBuffPreferences(mainActivity).getInt("buff_overlay_row_height_dp", 42))), "dp").getSecond();
                    String displayString26 = UiStrings.lookup("1\uc904\ub2f9 \ud45c\uc2dc \ubc84\ud504");
                    displayString26.getClass();
                    // Items per row ranges over 1..6 and defaults to 1; the label and bar are kept
                    // apart because they are enabled or disabled according to the layout mode.
                    Pair verticalColumnResult = MainActivity.addLevelSlider(mainActivity, root, displayString26, 1, 6, Math.max(1, Math.min(6, AppDataUtils.getBuffPreferences(mainActivity).getInt("buff_overlay_items_per_row", 1))), UiStrings.lookup("\uac1c"));
                    TextView verticalColumnsLabel = (TextView) verticalColumnResult.getFirst();
                    SeekBar verticalColumnsSeekBar = (SeekBar) verticalColumnResult.getSecond();
                    String displayString27 = UiStrings.lookup("\uac00\ub85c \ud55c\uce78\ub2f9 \ub108\ube44");
                    displayString27.getClass();
                    // Horizontal cell width ranges over 64..240 dp and defaults to 112.
                    Pair horizontalColumnWidthResult = MainActivity.addLevelSlider(mainActivity, root, displayString27, 64, 240, Math.max(64, Math.min(240, AppDataUtils.getBuffPreferences(mainActivity).getInt("buff_overlay_horizontal_cell_width_dp", 112))), "dp");
                    TextView horizontalColumnWidthLabel = (TextView) horizontalColumnWidthResult.getFirst();
                    SeekBar horizontalColumnWidthSeekBar = (SeekBar) horizontalColumnWidthResult.getSecond();
                    String displayString28 = UiStrings.lookup("\uac00\ub85c \ud45c\uc2dc \uc904 \uc218");
                    displayString28.getClass();
                    // Horizontal row count ranges over 1..4 and defaults to 1.
                    Pair horizontalRowsResult = MainActivity.addLevelSlider(mainActivity, root, displayString28, 1, 4, Math.max(1, Math.min(4, AppDataUtils.getBuffPreferences(mainActivity).getInt("buff_overlay_horizontal_rows", 1))), UiStrings.lookup("\uc904"));
                    TextView horizontalRowsLabel = (TextView) horizontalRowsResult.getFirst();
                    SeekBar horizontalRowsSeekBar = (SeekBar) horizontalRowsResult.getSecond();
                    Spinner spinner = layoutSpinner;
                    // Later spinner changes reach OptionSelectionListener, which receives the same
                    // six widgets that updateSliderEnabled gets below.
                    layoutSpinner.setOnItemSelectedListener(new OptionSelectionListener(layoutSpinner, verticalColumnsLabel, verticalColumnsSeekBar, horizontalColumnWidthLabel, horizontalColumnWidthSeekBar, horizontalRowsLabel, horizontalRowsSeekBar));
                    // Called once directly so the sliders' enabled state matches the stored mode
                    // as soon as the dialog appears, without waiting for a selection event.
                    MainActivity.updateSliderEnabled(layoutSpinner, verticalColumnsLabel, verticalColumnsSeekBar, horizontalColumnWidthLabel, horizontalColumnWidthSeekBar, horizontalRowsLabel, horizontalRowsSeekBar);
                    ClusterResult builder = new ClusterResult(mainActivity);
                    String displayString29 = UiStrings.lookup("\ubc84\ud504 \uc624\ubc84\ub808\uc774 \uc124\uc815");
                    DialogParams params = builder.params;
                    params.title = displayString29;
                    params.customView = scrollView;
                    String displayString30 = UiStrings.lookup("\uc801\uc6a9");
                    // The apply listener gets both the spinner and layoutModes so it can map the
                    // selected position back to the stored "vertical" or "horizontal" string.
                    builder.setPositiveButton(displayString30, new BuffOverlaySettingsListener(mainActivity, buffAutoStartToggle, buffHideInactiveToggle, buffOpacitySeekBar, verticalRowHeightSeekBar, verticalColumnsSeekBar, horizontalColumnWidthSeekBar, horizontalRowsSeekBar, layoutModes, spinner));
                    String displayString31 = UiStrings.lookup("\ucde8\uc18c");
                    builder.setNegativeButton(displayString31, null);
                    builder.show();
                    return;
                }
                return;
            }
            case 7: {
                MainActivity mainActivity = this.activity;
                // Same permission-then-toggle flow as the DPS overlay, but it sends the minimap
                // action and tracks the result in minimapOverlayShown.
                if (!mainActivity.codeLoading && mainActivity.codeLoaded) {
                    if (!Settings.canDrawOverlays(mainActivity)) {
                        mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                        mainActivity.minimapOverlayShown = false;
                        mainActivity.refreshViews();
                        String displayString32 = UiStrings.lookup("\ubbf8\ub2c8\ub9f5 \uad8c\ud55c \uc694\uccad");
                        displayString32.getClass();
                        mainActivity.showMessage(displayString32);
                        return;
                    }
                    mainActivity.sendServiceAction("com.m1i.lli.action.MINIMAP_OVERLAY_TOGGLE");
                    mainActivity.minimapOverlayShown = !mainActivity.minimapOverlayShown;
                    mainActivity.refreshViews();
                    String displayString33 = UiStrings.lookup(mainActivity.minimapOverlayShown ? "\ubbf8\ub2c8\ub9f5 \ucf1c\uc9d0" : "\ubbf8\ub2c8\ub9f5 \uaebc\uc9d0");
                    displayString33.getClass();
                    mainActivity.showMessage(displayString33);
                    return;
                }
                return;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                if (!mainActivity.codeLoading && mainActivity.codeLoaded) {
                    // The minimap settings share the "laymini_overlay" preferences file with the
                    // DPS overlay; the same handle is given to addPrefSwitch and to the apply
                    // listener.
                    SharedPreferences prefs = mainActivity.getSharedPreferences("laymini_overlay", 0);
                    ScrollView scrollView = new ScrollView(mainActivity);
                    LinearLayout root = new LinearLayout(mainActivity);
                    root.setOrientation(1);
                    root.setPadding(mainActivity.dpToPx(16), mainActivity.dpToPx(12), mainActivity.dpToPx(16), mainActivity.dpToPx(4));
                    scrollView.addView(root);
                    String displayString34 = UiStrings.lookup("\ucea1\uccd0\uc2dc\uc791\uc2dc \uc790\ub3d9 \ucf1c\uc9c0\uae30");
                    displayString34.getClass();
                    // addPrefSwitch is given the preferences, key and default, so each switch
                    // reads its own initial value; here the default is on.
                    SwitchCompat miniMapAutoStartToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString34, "minimap_auto_start", true);
                    String displayString35 = UiStrings.lookup("\ud22c\uba85\ub3c4");
                    displayString35.getClass();
                    TextView opacitySectionLabel = mainActivity.createSectionLabel(displayString35);
                    opacitySectionLabel.setPadding(0, mainActivity.dpToPx(14), 0, mainActivity.dpToPx(2));
                    root.addView(opacitySectionLabel);
                    String displayString36 = UiStrings.lookup("\ubbf8\ub2c8\ub9f5 \uc624\ubc84\ub808\uc774 \ud22c\uba85\ub3c4");
                    displayString36.getClass();
                    // Unlike the other dialogs, the stored percent is passed here without
                    // clamping; any range handling is left to addPercentSlider. The overlay
                    // defaults to 100 and the map layer to 70.
                    SeekBar miniMapOpacitySeekBar = MainActivity.addPercentSlider(mainActivity, root, displayString36, prefs.getInt("minimap_overlay_opacity_percent", 100));
                    String displayString37 = UiStrings.lookup("\uc9c0\ub3c4 \ud22c\uba85\ub3c4");
                    displayString37.getClass();
                    SeekBar mapOpacitySeekBar = MainActivity.addPercentSlider(mainActivity, root, displayString37, prefs.getInt("minimap_map_opacity_percent", 70));
                    String displayString38 = UiStrings.lookup("\ud45c\uc2dc \uae30\ub2a5");
                    displayString38.getClass();
                    TextView displaySectionLabel = mainActivity.createSectionLabel(displayString38);
                    displaySectionLabel.setPadding(0, mainActivity.dpToPx(14), 0, mainActivity.dpToPx(4));
                    root.addView(displaySectionLabel);
                    String displayString39 = UiStrings.lookup("\uc720\uc800 \uc911 \ub098\ub9cc \ud45c\uc2dc");
                    displayString39.getClass();
                    // Defaults for the display switches: showing only the user starts off, and
                    // every marker type below starts on.
                    SwitchCompat selfOnlyToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString39, "minimap_show_self_only", false);
                    String displayString40 = UiStrings.lookup("\uc784\ud504 \uad6c\uc2ac");
                    displayString40.getClass();
                    SwitchCompat impOrbToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString40, "minimap_show_imp_orb", true);
                    String displayString41 = UiStrings.lookup("\uc0c8 \ub465\uc9c0");
                    displayString41.getClass();
                    SwitchCompat birdNestToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString41, "minimap_show_bird_nest", true);
                    String displayString42 = UiStrings.lookup("\uace0\uc591\uc774 \uc774\ubca4\ud2b8");
                    displayString42.getClass();
                    SwitchCompat catEventToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString42, "minimap_show_cat_event", true);
                    String displayString43 = UiStrings.lookup("\ud769\uc5b4\uc9c4 \ubb3c\uae38 1\ubc88\ubc29 \ubb38\uc591");
                    displayString43.getClass();
                    SwitchCompat waterwaySymbolToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString43, "minimap_show_waterway_symbol", true);
                    String displayString44 = UiStrings.lookup("\ud769\uc5b4\uc9c4 \ubb3c\uae38 3\ubc88\ubc29 \ud2f1\ud0dd\ud1a0");
                    displayString44.getClass();
                    SwitchCompat waterwayTicTacToeToggle = MainActivity.addPrefSwitch(mainActivity, prefs, root, displayString44, "minimap_show_waterway_tictactoe", true);
                    ClusterResult builder = new ClusterResult(mainActivity);
                    String displayString45 = UiStrings.lookup("\ubbf8\ub2c8\ub9f5 \uc624\ubc84\ub808\uc774 \uc124\uc815");
                    DialogParams params = builder.params;
                    params.title = displayString45;
                    params.customView = scrollView;
                    String displayString46 = UiStrings.lookup("\uc801\uc6a9");
                    // The apply listener receives the shared preferences together with every
                    // switch and both bars, and writes them when Apply is pressed; Cancel discards
                    // the changes.
                    builder.setPositiveButton(displayString46, new MinimapConfigListener(prefs, miniMapAutoStartToggle, selfOnlyToggle, impOrbToggle, birdNestToggle, catEventToggle, waterwaySymbolToggle, waterwayTicTacToeToggle, miniMapOpacitySeekBar, mapOpacitySeekBar, mainActivity));
                    String displayString47 = UiStrings.lookup("\ucde8\uc18c");
                    builder.setNegativeButton(displayString47, null);
                    builder.show();
                    return;
                }
                return;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                // Cases 9 to 13 differ only in the LogTopic passed, which selects the notification
                // page to show.
                mainActivity.showNotificationPage(LogTopic.GENERAL);
                return;
            }
            case 10: {
                MainActivity mainActivity = this.activity;
                mainActivity.showNotificationPage(LogTopic.DISPLAY_SOUND);
                return;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                mainActivity.showNotificationPage(LogTopic.PROCESSING);
                return;
            }
            case 12: {
                MainActivity mainActivity = this.activity;
                mainActivity.showNotificationPage(LogTopic.KEYWORD);
                return;
            }
            case 13: {
                MainActivity mainActivity = this.activity;
                mainActivity.showNotificationPage(LogTopic.DISCORD);
                return;
            }
            case 14: {
                MainActivity mainActivity = this.activity;
                // CompoundButton toggles its checked state before it calls its click listener, so
                // isChecked() here already returns the new value the user chose.
                CompoundButton toggle = mainActivity.notificationToggleSwitch;
                boolean enabled = toggle.isChecked();
                // apply() saves asynchronously, so the view refresh and message that follow do not
                // wait for the disk write.
                Prefs.getPrefs(mainActivity).edit().putBoolean("enabled", enabled).apply();
                mainActivity.refreshViews();
                String displayString48 = UiStrings.lookup(enabled ? "\uc54c\ub9bc \ucf1c\uc9d0" : "\uc54c\ub9bc \uaebc\uc9d0");
                displayString48.getClass();
                mainActivity.showMessage(displayString48);
                return;
            }
            case 15: {
                MainActivity mainActivity = this.activity;
                CompoundButton toggle = mainActivity.notificationDiscordToggleSwitch;
                boolean enabled = toggle.isChecked();
                Prefs.getPrefs(mainActivity).edit().putBoolean("discord_enabled", enabled).apply();
                mainActivity.refreshViews();
                String displayString49 = UiStrings.lookup(enabled ? "\ub514\uc2a4\ucf54\ub4dc \uc54c\ub9bc \ucf1c\uc9d0" : "\ub514\uc2a4\ucf54\ub4dc \uc54c\ub9bc \uaebc\uc9d0");
                displayString49.getClass();
                mainActivity.showMessage(displayString49);
                return;
            }
            case 16: {
                MainActivity mainActivity = this.activity;
                CompoundButton toggle = mainActivity.notificationEventDisplaySwitch;
                boolean enabled = toggle.isChecked();
                Prefs.getPrefs(mainActivity).edit().putBoolean("use_per_event_display_sound", enabled).apply();
                mainActivity.refreshViews();
                String displayString50 = UiStrings.lookup(enabled ? "\uc54c\ub9bc \uac1c\ubcc4 \uc9c0\uc815 \ucf1c\uc9d0" : "\uc54c\ub9bc \uac1c\ubcc4 \uc9c0\uc815 \uaebc\uc9d0");
                displayString50.getClass();
                mainActivity.showMessage(displayString50);
                return;
            }
            case 17: {
                MainActivity mainActivity = this.activity;
                // The notification permission exists as a runtime permission from API 33; below
                // that no request is made. The request is asynchronous, so the test alert below is
                // sent at once, whatever the user answers; the answer arrives at the activity with
                // request code 1001.
                if (Build.VERSION.SDK_INT >= 33) {
                    mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                }
                NotificationDispatcher notificationDispatcher = mainActivity.notificationCenter;
                String displayString51 = UiStrings.lookup("[\uc54c\ub9bc \ud14c\uc2a4\ud2b8]");
                String displayString52 = UiStrings.lookup("\uc124\uc815\ud55c \uc54c\ub9bc \uacbd\ub85c\ub85c \uc815\uc0c1 \ud45c\uc2dc\ub429\ub2c8\ub2e4.");
                // If trimming leaves an empty string, the title falls back to the same lookup
                // again; the message is handled the same way just below.
                String trimmedTitle = NotificationDispatcher.trimOrEmpty(displayString51);
                if (trimmedTitle.isEmpty()) {
                    trimmedTitle = UiStrings.lookup("[\uc54c\ub9bc \ud14c\uc2a4\ud2b8]");
                }
                String title = trimmedTitle;
                String trimmedMessage = NotificationDispatcher.trimOrEmpty(displayString52);
                if (trimmedMessage.isEmpty()) {
                    trimmedMessage = UiStrings.lookup("\uc124\uc815\ud55c \uc54c\ub9bc \uacbd\ub85c\ub85c \uc815\uc0c1 \ud45c\uc2dc\ub429\ub2c8\ub2e4.");
                }
                String message = trimmedMessage;
                notificationDispatcher.log("\ud14c\uc2a4\ud2b8 \uc54c\ub9bc \ud45c\uc2dc");
                // The first argument, "test", is passed to the dispatcher alongside the title and
                // message; the log line is written before the alert is shown.
                notificationDispatcher.showAlert("test", title, message);
                String displayString53 = UiStrings.lookup("\ud14c\uc2a4\ud2b8 \uc54c\ub9bc \uc804\uc1a1");
                displayString53.getClass();
                mainActivity.showMessage(displayString53);
                return;
            }
            case 18: {
                MainActivity mainActivity = this.activity;
                // Cases 18 to 22 each switch the main screen to one MainTab.
                mainActivity.showScreen(MainTab.STATUS);
                return;
            }
            case 19: {
                MainActivity mainActivity = this.activity;
                mainActivity.showScreen(MainTab.COMBAT);
                return;
            }
            case 20: {
                MainActivity mainActivity = this.activity;
                mainActivity.showScreen(MainTab.ACCOUNT);
                return;
            }
            case 21: {
                MainActivity mainActivity = this.activity;
                mainActivity.showScreen(MainTab.NOTIFICATION);
                return;
            }
            case 22: {
                MainActivity mainActivity = this.activity;
                mainActivity.showScreen(MainTab.SETTINGS);
                return;
            }
            case 23: {
                MainActivity mainActivity = this.activity;
                // accountBusy serves as a busy flag: while it is set, taps are ignored. With no
                // session this starts the login flow instead of the action.
                if (!mainActivity.accountBusy) {
                    if (mainActivity.session == null) {
                        mainActivity.startGoogleLogin();
                        return;
                    }
                    String sessionToken = mainActivity.session.sessionToken;
                    // The flag is set and the view updated before the background thread starts, so
                    // a second tap during the request is ignored; nothing in this branch clears
                    // the flag again.
                    mainActivity.accountBusy = true;
                    mainActivity.updateGoogleLoginView();
                    // The token is copied into a local before the thread starts, so the work uses
                    // the session as it was at the moment of the tap.
                    new Thread(new ActivityAction(sessionToken, mainActivity, 2)).start();
                    return;
                }
                return;
            }
            case 24: {
                MainActivity mainActivity = this.activity;
                // Cases 24 and the default set the stat table's sort column, NAME here and
                // CONTRIBUTION in the default case.
                mainActivity.setSortKey(StatColumn.NAME);
                return;
            }
            case 25: {
                MainActivity mainActivity = this.activity;
                if (!mainActivity.accountBusy) {
                    if (mainActivity.session == null) {
                        // Without a session, a dialog is shown whose confirm button runs
                        // ActionClickListener with mode 1; cancel just closes it.
                        ClusterResult builder = new ClusterResult(mainActivity);
                        DialogParams params = builder.params;
                        params.title = UiStrings.lookup("\ub85c\uadf8\uc778 \ud544\uc694");
                        params.message = UiStrings.lookup("\uc219\uc81c\ub3c4\uc6b0\ubbf8\ub294 \ub85c\uadf8\uc778 \ud6c4 \uc774\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
                        String displayString54 = UiStrings.lookup("\ud655\uc778");
                        builder.setPositiveButton(displayString54, new ActionClickListener(mainActivity, 1));
                        String displayString55 = UiStrings.lookup("\ucde8\uc18c");
                        builder.setNegativeButton(displayString55, null);
                        builder.show();
                        return;
                    }
                    try {
                        // The page path gets a "/" plus region segment unless
                        // RegionConfig.isKorea() is true, so a region value "jp" adds "/jp" before
                        // "/me/homework".
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(System.getProperty("lli.baseUrl", "https://service.example").concat(RegionConfig.isKorea() ? "" : "/".concat(RegionConfig.region)).concat("/me/homework"))));
                        String displayString56 = UiStrings.lookup("\uc219\uc81c\ub3c4\uc6b0\ubbf8 \uc6f9\uc744 \uc5f4\uc5c8\uc2b5\ub2c8\ub2e4");
                        displayString56.getClass();
                        mainActivity.showMessage(displayString56);
                        return;
                    } catch (Throwable th) {
                        String errorText = th.getMessage();
                        String format = UiStrings.format("\uc219\uc81c\ub3c4\uc6b0\ubbf8 \uc6f9\uc744 \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: {0}", errorText == null ? "" : errorText);
                        format.getClass();
                        mainActivity.showMessage(format);
                        return;
                    }
                }
                return;
            }
            case 26: {
                MainActivity mainActivity = this.activity;
                // Flips the flag and lets updateSectionViews show or hide the section to match;
                // case 28 does the same for buffSectionCollapsed.
                mainActivity.skillSectionCollapsed = !mainActivity.skillSectionCollapsed;
                mainActivity.updateSectionViews();
                return;
            }
            case 27: {
                MainActivity mainActivity = this.activity;
                // Ignored while studioUploading is set; the session is read once into a local so
                // every later step uses the same account.
                if (!mainActivity.studioUploading) {
                    SessionInfo session = mainActivity.session;
                    if (session != null) {
                        String payload;
                        try {
                            // Serialization failure writes the exception message into the
                            // textStudioResult view and stops before any dialog is shown.
                            payload = SnapshotManager.INSTANCE.toJson();
                        } catch (Exception e) {
                            ((TextView) mainActivity.findViewById(R.id.textStudioResult)).setText(e.getMessage());
                            return;
                        }
                        try {
                            JSONObject snapshot = new JSONObject(payload);
                            String name = snapshot.optString("characterName");
                            // A blank characterName is replaced by a one-based label built from
                            // characterIndex, so index 0 shows as 1. A missing characterIndex in
                            // that case, or a missing "sections" object, makes getInt or
                            // getJSONObject throw JSONException.
                            String characterName = StringsKt.isBlank(name) ? UiStrings.format("\uce90\ub9ad\ud130 {0}", snapshot.getInt("characterIndex") + 1) : name;
                            // Whether the payload has a homeLayout section chooses between the two
                            // phrases in the confirmation message and is passed on to the upload
                            // listener.
                            boolean hasHomeLayout = snapshot.getJSONObject("sections").has("homeLayout");
                            ClusterResult builder = new ClusterResult(mainActivity);
                            DialogParams params = builder.params;
                            params.title = UiStrings.lookup("\ud328\uc158\u00b7\ub9c8\uc774\ud648 \uc5c5\ub85c\ub4dc");
                            params.message = UiStrings.format("{0} \uc815\ubcf4\ub97c {1} \uacc4\uc815\uc5d0 \uc5c5\ub85c\ub4dc\ud569\ub2c8\ub2e4.\n\ub9c8\uc774\ud648 \ubc30\uce58: {2}\n\ub9c8\uc9c0\ub9c9\uc73c\ub85c \uc218\uc2e0\ud55c \uc815\ubcf4\ub97c \uc5c5\ub85c\ub4dc\ud560\uae4c\uc694?", characterName, session.displayName, UiStrings.lookup(hasHomeLayout ? "\ud3ec\ud568" : "\ubbf8\ud3ec\ud568 (\uae30\uc874 \uc6f9 \ubc30\uce58\ub294 \uc720\uc9c0)"));
                            String displayString57 = UiStrings.lookup("\ucde8\uc18c");
                            builder.setNegativeButton(displayString57, null);
                            String displayString58 = UiStrings.lookup("\uc5c5\ub85c\ub4dc");
                            // The exact payload string shown in the confirmation is what the
                            // upload listener receives, so the upload matches what the user
                            // confirmed even if the snapshot changes afterwards.
                            builder.setPositiveButton(displayString58, new StudioUploadListener(mainActivity, payload, characterName, session, hasHomeLayout));
                            builder.show();
                            return;
                        } catch (JSONException e) {
                            // A malformed payload is not handled here; it propagates unchecked
                            throw sneakyThrow(e);
                        }
                    }
                    return;
                }
                return;
            }
            case 28: {
                MainActivity mainActivity = this.activity;
                mainActivity.buffSectionCollapsed = !mainActivity.buffSectionCollapsed;
                mainActivity.updateSectionViews();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.setSortKey(StatColumn.CONTRIBUTION);
                return;
            }
        }
    }

    // Rethrows a checked exception without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception is thrown
        // unchanged. The method never returns normally; its RuntimeException return type lets a
        // caller write "throw sneakyThrow(e)" so the compiler knows that path ends.
        throw (T) thrown;
    }
}
