/*
 * One spinner listener serves three settings, chosen by mode. Mode 0 stores an event's position.
 * Mode 1 stores an event's sound type. Any other mode picks the activity's alert type from a list.
 * The untyped value field holds the event key String for modes 0 and 1; the list constructor fixes
 * mode 2 and stores the description List there instead. Each branch casts value to the type its
 * mode expects.
 */
package app.binary;

import com.m1i.lli.MainActivity;

import java.util.List;


import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SettingSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final Object value;
    public final int mode;

    public SettingSpinnerListener(MainActivity activity, List descriptions) {
        this.mode = 2;
        this.value = descriptions;
        this.activity = activity;
    }

    /**
     * Callers must pass mode 0 or 1 with an event key; any other mode reaches the default branch,
     * which casts value to List.
     */
    public SettingSpinnerListener(MainActivity activity, String eventKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = eventKey;
    }

    private final void onSelectionCleared(android.widget.AdapterView parent) {
    }

    private final void onSelectionReset(android.widget.AdapterView parent) {
    }

    private final void onSelectionSkipped(android.widget.AdapterView parent) {
    }

    public void onItemSelected(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        String value;
        String eventKey;
        switch(this.mode) {
            case 0: {
                eventKey = (String)this.value;
                value = (String)CollectionsKt.getOrNull(this.activity.anchorNames, position);
                // A null lookup result, or a choice equal to the stored position, skips both the
                // write and the message, so reselecting the current entry does nothing.
                if(value != null && !Intrinsics.areEqual(Prefs.getEventPosition(this.activity, eventKey), value)) {
                    Prefs.setEventPosition(this.activity, eventKey, value);
                    this.activity.showMessage(UiStrings.format("{0} \uc704\uce58: {1}", Prefs.eventLabel(eventKey), Prefs.positionLabel(value)));
                }

                break;
            }

            case 1: {
                value = (String)this.value;
                String soundType = (String)CollectionsKt.getOrNull(this.activity.soundChoices, position);
                if(soundType != null && !Prefs.getEventSoundType(this.activity, value).equals(soundType)) {
                    Prefs.setEventSoundType(this.activity, value, soundType);
                    // Choosing any sound other than "none" also turns sound on for the event;
                    // choosing "none" leaves the enabled flag unchanged.
                    if(!soundType.equals("none")) {
                        Prefs.setEventSoundEnabled(this.activity, value, true);
                    }

                    // Rebuilds the settings view after the write so it shows the new sound type
                    // before the confirmation appears.
                    this.activity.buildEventSettings();
                    this.activity.showMessage(UiStrings.format("{0} \uc54c\ub9bc \uc18c\ub9ac: {1}", Prefs.eventLabel(value), Prefs.soundTypeLabel(soundType)));
                }

                break;
            }

            default: {
                // Here the lookup uses the stored description list rather than an activity list.
                // The view is rebuilt only when the alert type actually changes, and no message is
                // shown.
                String mode = (String)CollectionsKt.getOrNull(((List)this.value), position);
                if(mode != null && !Intrinsics.areEqual(this.activity.displayEventKey, mode)) {
                    this.activity.displayEventKey = mode;
                    this.activity.buildEventSettings();
                }

                break;
            }
        }
    }

    public void onNothingSelected(android.widget.AdapterView parent) {
    }
}
