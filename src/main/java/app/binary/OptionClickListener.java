/*
 * Click handler for per-event option buttons; mode picks the action, and value carries an event
 * key or id. Mode 0 copies every global notification default onto the event and rebuilds the
 * settings screen; mode 1 plays the event's sound when it is on and announces a test; mode 2 opens
 * an audio file picker; any other mode switches the selected character and redraws the homework.
 */
package app.binary;

import android.content.SharedPreferences;
import android.view.View;

import com.m1i.lli.MainActivity;


import kotlin.jvm.internal.Intrinsics;

public final class OptionClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String value;

    public OptionClickListener(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        String key = this.value;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                Prefs.setEventDuration(activity, key, Prefs.getDurationSeconds(activity));
                Prefs.setEventPosition(activity, key, Prefs.getDefaultPosition(activity));
                Prefs.setEventSize(activity, key, Prefs.getDefaultSizePercent(activity));
                Prefs.setEventBackgroundOpacity(activity, key, Prefs.getBackgroundOpacity(activity));
                Prefs.setEventTextOpacity(activity, key, Prefs.getDefaultTextOpacity(activity));
                // The sound flag is read straight from the "sound_enabled" preference and is off
                // when it was never saved.
                SharedPreferences prefs = Prefs.getPrefs(activity);
                Prefs.setEventSoundEnabled(activity, key, prefs.getBoolean("sound_enabled", false));
                Prefs.setEventSoundType(activity, key, Prefs.getDefaultSoundType(activity));
                Prefs.setEventVolume(activity, key, Prefs.getDefaultVolume(activity));
                // The screen is rebuilt only after all writes, so it shows every reset value in
                // one pass.
                activity.buildEventSettings();
                activity.showMessage(UiStrings.format("{0} 전역 옵션으로 초기화", Prefs.eventLabel(key)));
                return;
            }
            case 1: {
                if (Prefs.isEventSoundEnabled(activity, key)) {
                    // notificationCenter is a late-initialised field, so using it before it is set
                    // throws a named uninitialised-property error instead of a bare
                    // NullPointerException.
                    NotificationDispatcher notifier = activity.notificationCenter;
                    if (notifier == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("notificationCenter");
                        throw null;
                    }
                    notifier.playSound(Prefs.getEventSoundType(activity, key), Prefs.getEventCustomSoundUri(activity, key), Prefs.getEventVolume(activity, key), true);
                }
                activity.showMessage(UiStrings.format("{0} 알림 테스트", Prefs.eventLabel(key)));
                return;
            }
            case 2:
                // The id is stored on the activity before the picker opens, because the launch
                // call carries only the audio MIME filter.
                activity.soundPickEventKey = key;
                activity.pickFileLauncher.launch(new String[]{"audio/*"});
                return;
            default:
                activity.selectedCharacterId = key;
                // Homework is redrawn at once from getHomeworkData for the newly selected character.
                activity.showHomework(AppServices.INSTANCE.getHomeworkData());
                return;
        }
    }
}
