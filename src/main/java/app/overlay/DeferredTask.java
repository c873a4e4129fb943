/*
 * Runs one deferred job for CaptureService. Mode 0 uploads a stored DPS snapshot: it loads the
 * snapshot by key, adds the uploader profile, reads the saved session from preferences, submits
 * the upload and reports each outcome through sendDpsSnapshotBroadcast under "reupload". Every
 * other mode shows text as a long toast. Mode 0 always clears the service's dpsSnapshotBusy flag,
 * so a later upload can start.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.m1i.lli.capture.CaptureService;

import java.util.concurrent.atomic.AtomicBoolean;

import app.binary.AppDataUtils;
import app.binary.DpsSnapshots;
import app.binary.MobileBattleUploadResult;
import app.binary.RegionConfig;
import app.binary.SessionInfo;
import app.binary.UiStrings;


import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final CaptureService service;
    public final String text;

    public DeferredTask(CaptureService service, String text, int mode) {
        this.mode = mode;
        this.service = service;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                CaptureService captureService = service;
                AtomicBoolean busy = captureService.dpsSnapshotBusy;
                // A null key is looked up as "".
                String snapshotKey = text == null ? "" : text;
                try {
                    JSONObject snapshot = DpsSnapshots.loadSnapshot(captureService, snapshotKey);
                    // A missing snapshot or a TotalDamage of zero or below both count as
                    // unloadable. This broadcast passes an empty key, while the later ones pass
                    // text.
                    if (snapshot == null || snapshot.optLong("TotalDamage", 0L) <= 0L) {
                        captureService.sendDpsSnapshotBroadcast("reupload", false, UiStrings.lookup("저장된 전투 기록을 불러올 수 없습니다."), "", "");
                    } else {
                        captureService.attachUploaderProfile(snapshot);
                        // The preference file name goes through RegionConfig.regionSuffix, so each
                        // region keeps its own session.
                        SharedPreferences sharedPreferences = captureService.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), android.content.Context.MODE_PRIVATE);
                        String sessionToken = sharedPreferences.getString("session_token", "");
                        if (sessionToken == null) {
                            sessionToken = "";
                        }
                        // A blank token yields no session at all, so the display name, email and
                        // user id are read only when a token exists.
                        final SessionInfo session = StringsKt.isBlank(sessionToken) ? null : new SessionInfo(
                                sessionToken,
                                sharedPreferences.getString("display_name", "") == null ? "" : sharedPreferences.getString("display_name", ""),
                                sharedPreferences.getString("email", "") == null ? "" : sharedPreferences.getString("email", ""),
                                sharedPreferences.getLong("user_id", 0L)
                        );
                        if (session == null || session.sessionToken.trim().isEmpty()) {
                            captureService.sendDpsSnapshotBroadcast("reupload", false, UiStrings.lookup("로그인 후 웹 업로드를 이용할 수 있습니다."), text, "");
                        } else {
                            // The broadcast carries result.ok, the matching message and
                            // result.viewUrl; failure broadcasts send an empty URL.
                            MobileBattleUploadResult result = AppDataUtils.buildUploadPayload(session.sessionToken, snapshot, "mobile_saved", new JSONObject(), 64);
                            captureService.sendDpsSnapshotBroadcast("reupload", result.ok,
                                    result.ok ? UiStrings.lookup("저장된 전투 기록을 웹에 업로드했습니다.") : UiStrings.lookup("웹 업로드에 실패했습니다."),
                                    text,
                                    result.viewUrl);
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable from loading, preferences or the upload ends here. It is
                    // logged with its message and reported as a failed upload, and the finally
                    // clears busy even if logging or the broadcast throws.
                    try {
                        captureService.appendLog("stored dps snapshot upload failed: " + e.getMessage());
                        captureService.sendDpsSnapshotBroadcast("reupload", false, UiStrings.lookup("웹 업로드에 실패했습니다."), text, "");
                    } finally {
                        busy.set(false);
                    }
                }
                busy.set(false);
                break;
            default:
                // Toast.makeText needs a thread with a Looper, so a non-zero mode must run on one,
                // such as the main thread.
                Toast.makeText(service, text, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
