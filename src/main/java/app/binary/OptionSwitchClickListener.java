/*
 * Handles clicks from the event settings screen and the server region control, with kind choosing
 * the branch. Kinds 0, 1 and 2 save a switch's checked state for the event key held in data and
 * report it through showMessage. Any other kind opens a single-choice region dialog. The fields
 * change meaning by kind: for the switch branches target is the SwitchCompat and data the key
 * string, and for the region branch target is the region value array and data the label array. A
 * SwitchCompat toggles before its click listener runs, so isChecked here gives the new state.
 */
package app.binary;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.m1i.lli.MainActivity;
import com.m1i.lli.R;

import app.event.ClusterResult;
import app.event.DialogParams;

import java.io.Serializable;

import kotlin.collections.ArraysKt;

public final class OptionSwitchClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0, 1 and 2 takes the region dialog
     * path.
     */
    public final int kind;
    public final Object target;
    public final MainActivity activity;
    public final Serializable data;

    /**
     * Constructor for the switch branches; the key is stored in data so onClick can cast it back
     * to String.
     */
    public OptionSwitchClickListener(SwitchCompat toggle, MainActivity activity, String key, int kind) {
        this.kind = kind;
        this.target = toggle;
        this.activity = activity;
        this.data = key;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                SwitchCompat toggle = (SwitchCompat) this.target;
                final String key = (String) this.data;
                // Saves first and then calls buildEventSettings, so anything that reads the
                // preference during the rebuild sees the new value.
                Prefs.setEventSoundEnabled(mainActivity, key, toggle.isChecked());
                mainActivity.buildEventSettings();
                // Fills {0} with the event label and {1} with the looked-up on or off word, chosen
                // from the switch state.
                mainActivity.showMessage(UiStrings.format("{0} 소리 {1}", Prefs.eventLabel(key),
                        UiStrings.lookup(toggle.isChecked() ? "켜짐" : "꺼짐")));
                return;
            }
            case 1: {
                SwitchCompat toggle = (SwitchCompat) this.target;
                MainActivity mainActivity = this.activity;
                final String eventName = (String) this.data;
                final boolean useGlobal = toggle.isChecked();
                Prefs.setEventUseGlobal(mainActivity, eventName, useGlobal);
                mainActivity.buildEventSettings();
                mainActivity.showMessage(Prefs.eventLabel(eventName) + " " + (useGlobal ? "전역 옵션 사용" : "개별 옵션 사용"));
                return;
            }
            case 2: {
                // 알림 토글 클릭 리스너
                SwitchCompat toggle = (SwitchCompat) this.target;
                MainActivity mainActivity = this.activity;
                final String eventName = (String) this.data;
                final boolean enabled = toggle.isChecked();
                // Writes directly under local_ plus the normalized key, and then calls
                // refreshViews rather than buildEventSettings.
                Prefs.getPrefs(mainActivity).edit()
                        .putBoolean("local_" + Prefs.normalizeKey(eventName), enabled)
                        .apply();
                mainActivity.refreshViews();
                mainActivity.showMessage(Prefs.eventLabel(eventName) + " " + (enabled ? "알림 켜짐" : "알림 꺼짐"));
                return;
            }
            default:
                MainActivity mainActivity = this.activity;
                final String[] labels = (String[]) this.data;
                final String[] values = (String[]) this.target;
                // While capture is active the region cannot be changed; only a long toast is shown
                // and no dialog opens.
                if (mainActivity.captureActive) {
                    Toast.makeText(mainActivity, R.string.server_stop_capture, Toast.LENGTH_LONG).show();
                } else {
                    ClusterResult builder = new ClusterResult(mainActivity);
                    DialogParams params = builder.params;
                    params.title = params.context.getText(R.string.server_region);
                    // Preselects the position of the current RegionConfig.region within the value
                    // array.
                    int checkedItem = ArraysKt.indexOf(values, RegionConfig.region);
                    ConfirmClickListener listener = new ConfirmClickListener(values, mainActivity, labels);
                    // The label array becomes the list items, and both arrays go to
                    // ConfirmClickListener, so they must line up position by position.
                    params.items = labels;
                    params.itemClickListener = listener;
                    params.checkedItem = checkedItem;
                    params.singleChoice = true;
                    params.negativeButtonText = params.context.getText(android.R.string.cancel);
                    params.negativeButtonListener = null;
                    builder.show();
                }
                return;
        }

    }

    /**
     * General constructor; the caller decides what data and target hold, and these must match the
     * casts in the branch that kind selects.
     */
    public OptionSwitchClickListener(MainActivity activity, Serializable data, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.target = target;
    }
}
