/*
 * One spinner selection listener whose mode picks the setting it changes: 0 selects a user target,
 * 1 the sound type, 2 the notification position and 3 the processing condition. Any other mode
 * only re-shows a list selection. Modes 1 to 3 follow one pattern: look up the chosen value, store
 * it normalized in the notification preferences, refresh the activity's views and show a
 * confirmation message.
 */
package app.binary;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import com.m1i.lli.MainActivity;
import widget.ListHost;
import widget.SelectionView;

import kotlin.collections.CollectionsKt;

public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object owner;

    public SpinnerListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            default: {
                // -1 is AdapterView's invalid position and is ignored; the hidden selection is
                // shown again only when the host has a list view.
                if (position != -1) {
                    ListHost host = (ListHost) owner;
                    SelectionView list = host.listView;
                    if (list != null) {
                        list.setListSelectionHidden(false);
                    }
                }
                return;
            }
            case 3: {
                MainActivity act = (MainActivity) owner;
                // Skipped while updatingSettingSpinners is set, so selections that happen during a refresh
                // neither write preferences nor show a message.
                if (!act.updatingSettingSpinners) {
                    // An out-of-range position falls back to "table"; the preference gets the
                    // normalized value, while the message label is built from the raw value.
                    String value = (String) CollectionsKt.getOrNull(act.processingModeOptions, position);
                    if (value == null) value = "table";
                    SharedPreferences prefs = Prefs.getPrefs(act);
                    prefs.edit().putString("processing_condition", Prefs.normalizeTargetType(value)).apply();
                    act.refreshViews();
                    String message = UiStrings.format("가공 알림 조건: {0}", Prefs.targetLabel(value));
                    act.showMessage(message);
                }
                return;
            }
            case 2: {
                MainActivity act = (MainActivity) owner;
                if (!act.updatingSettingSpinners) {
                    String value = (String) CollectionsKt.getOrNull(act.anchorNames, position);
                    if (value == null) value = "bottom_right";
                    SharedPreferences prefs = Prefs.getPrefs(act);
                    prefs.edit().putString("position", Prefs.normalizePosition(value)).apply();
                    act.refreshViews();
                    String message = UiStrings.format("알림 위치: {0}", Prefs.positionLabel(value));
                    act.showMessage(message);
                }
                return;
            }
            case 1: {
                MainActivity act = (MainActivity) owner;
                if (!act.updatingSettingSpinners) {
                    String value = (String) CollectionsKt.getOrNull(act.soundChoices, position);
                    if (value == null) value = "sound1";
                    SharedPreferences prefs = Prefs.getPrefs(act);
                    prefs.edit().putString("sound_type", Prefs.normalizeSoundType(value)).apply();
                    // Any choice except "none" also turns sound_enabled on; picking "none" leaves
                    // that flag as it was.
                    if (!value.equals("none")) {
                        prefs = Prefs.getPrefs(act);
                        prefs.edit().putBoolean("sound_enabled", true).apply();
                    }
                    act.refreshViews();
                    String message = UiStrings.format("알림음: {0}", Prefs.soundTypeLabel(value));
                    act.showMessage(message);
                }
                return;
            }
            case 0: {
                MainActivity act = (MainActivity) owner;
                // A missing list entry selects id 0, and nothing happens while
                // updatingTargetSelection is set. The target changes only when the id differs from
                // selectedTargetId or reportedTargetId, and selectedTargetId is set before
                // selectUserTarget runs.
                long value = 0L;
                if (!act.updatingTargetSelection) {
                    Long val = (Long) CollectionsKt.getOrNull(act.userTargetIds, position);
                    if (val != null) value = val.longValue();
                    if (act.selectedTargetId != value || act.reportedTargetId != value) {
                        act.selectedTargetId = value;
                        act.selectUserTarget(value);
                    }
                }
                return;
            }
        }
    }

    /**
     * Clearing the selection changes no setting in any mode.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        int currentMode = this.mode;
    }
}
