/*
 * Receives results for MainActivity and switches on kind. Kind 1 handles a permission request
 * whose approval starts CaptureService and marks capture active. Every other kind treats the
 * result as a picked sound Uri and saves it either for one event or globally. onResult forwards a
 * status message to the activity on its UI thread.
 */
package app.binary;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import com.m1i.lli.MainActivity;
import com.m1i.lli.capture.CaptureService;

import kotlin.text.StringsKt;

public final class ActivityResultHandler implements ResultCallback, ActivityResultCallback {
    public final MainActivity activity;
    public final int kind;

    public ActivityResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object object) {
        switch (this.kind) {
            case 1:
                ActivityResult result = (ActivityResult) object;
                // -1 is Activity.RESULT_OK. Any other code, including a cancelled dialog, only
                // reports denial and leaves captureActive unchanged.
                if (result.getResultCode() == -1) {
                    Intent intent = new Intent(this.activity, CaptureService.class);
                    intent.setAction("com.m1i.lli.action.START");
                    // captureActive is set only after the START intent has been handed to
                    // startForegroundService; refreshViews then redraws with the new flag.
                    ContextCompat.startForegroundService(this.activity, intent);
                    this.activity.captureActive = true;
                    this.activity.refreshViews();
                    this.activity.showStatusMessage(UiStrings.lookup("가상 네트워크 권한 허용, 캡쳐 시작"));
                    return;
                }
                this.activity.showStatusMessage(UiStrings.lookup("가상 네트워크 권한이 거부되었습니다"));
                return;
            default:
                Uri uri = (Uri) object;
                if (uri == null) {
                    // Cancelling also clears soundPickEventKey, so a later pick is not applied to a
                    // stale event.
                    this.activity.soundPickEventKey = null;
                    this.activity.showStatusMessage(UiStrings.lookup("커스텀 알림음 선택 취소"));
                    return;
                }
                try {
                    // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which keeps read access to
                    // the Uri. Any failure here is ignored, and the Uri is still saved.
                    this.activity.getContentResolver().takePersistableUriPermission(uri, 1);
                } catch (Throwable unused) {
                }
                String eventKey = this.activity.soundPickEventKey;
                // The pending id is read and cleared before saving, so each pick applies to at
                // most one event. When isBlank accepts the id, it is dropped and the pick goes to
                // the global sound instead.
                this.activity.soundPickEventKey = null;
                if (eventKey != null && StringsKt.isBlank(eventKey)) {
                    eventKey = null;
                }
                if (eventKey != null) {
                    String uriText = uri.toString();
                    // On the per-event path, the trimmed Uri is stored under a key built with
                    // Prefs.normalizeKey. The event's sound is then marked custom and enabled and
                    // detached from the global setting, and per-event sounds are switched on.
                    Prefs.getPrefs(this.activity).edit().putString("event_custom_sound_uri_" + Prefs.normalizeKey(eventKey), uriText != null ? uriText.trim() : "").apply();
                    Prefs.setEventSoundType(this.activity, eventKey, "custom");
                    Prefs.setEventSoundEnabled(this.activity, eventKey, true);
                    Prefs.setEventUseGlobal(this.activity, eventKey, false);
                    Prefs.getPrefs(this.activity).edit().putBoolean("use_per_event_display_sound", true).apply();
                } else {
                    String uriText = uri.toString();
                    Prefs.getPrefs(this.activity).edit().putString("custom_sound_uri", uriText != null ? uriText.trim() : "").apply();
                    Prefs.getPrefs(this.activity).edit().putString("sound_type", Prefs.normalizeSoundType("custom")).apply();
                }
                // Both paths enable sound overall, so a successful pick never leaves sound
                // switched off.
                Prefs.getPrefs(this.activity).edit().putBoolean("sound_enabled", true).apply();
                this.activity.refreshViews();
                this.activity.showStatusMessage(UiStrings.lookup(eventKey != null ? "이벤트별 커스텀 알림음 적용" : "커스텀 알림음 적용"));
                return;
        }
    }

    @Override
    public void onResult(String message) {
        MainActivity mainActivity = this.activity;
        // runOnUiThread lets onResult be called from any thread, while ActivityAction with kind 3
        // does the work on the UI thread.
        mainActivity.runOnUiThread(new ActivityAction(mainActivity, message, 3));
    }
}
