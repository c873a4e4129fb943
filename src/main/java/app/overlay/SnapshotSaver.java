/*
 * Saves the current battle snapshot to a local file and, when upload is set, also submits it to
 * the web with the stored session token. Every outcome ends in one sendDpsSnapshotBroadcast
 * carrying the mode, a success flag, a message, the saved file name and any view URL. The
 * service's dpsSnapshotBusy flag is cleared when the run ends, whatever the result, so a new save
 * or upload can start.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.m1i.lli.capture.CaptureService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import app.binary.AppDataUtils;
import app.binary.DpsSnapshots;
import app.binary.MobileBattleUploadResult;
import app.binary.RegionConfig;
import app.binary.SessionInfo;

import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class SnapshotSaver implements Runnable {
    public final CaptureService service;
    public final boolean upload;

    public SnapshotSaver(CaptureService service, boolean upload) {
        this.service = service;
        this.upload = upload;
    }

    @Override
    public void run() {
        final AtomicBoolean busy = service.dpsSnapshotBusy;
        final String mode = upload ? "upload" : "save";
        try {
            JSONObject snapshot = service.buildSnapshot();
            // A snapshot without positive TotalDamage is reported as a failure, and no file is
            // written.
            if (snapshot.optLong("TotalDamage", 0L) <= 0L) {
                service.sendDpsSnapshotBroadcast(mode, false, app.binary.UiStrings.lookup("저장할 전투 데이터가 없습니다."), "", "");
                return;
            }
            // The file is written before any upload attempt, so a login or upload failure still
            // leaves a local copy, as those messages report.
            File savedFile = DpsSnapshots.saveSnapshot(service, snapshot);
            if (!upload) {
                service.appendLog("dps snapshot saved: " + savedFile.getAbsolutePath());
                service.sendDpsSnapshotBroadcast(mode, true, app.binary.UiStrings.lookup("전투 기록을 저장했습니다."), savedFile.getName(), "");
                return;
            }
            // Session values come from region-specific preferences. A missing or blank token
            // yields no session, and the upload is refused.
            SharedPreferences sessionPrefs = service.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), Context.MODE_PRIVATE);
            String sessionToken = sessionPrefs.getString("session_token", "");
            if (sessionToken == null) {
                sessionToken = "";
            }
            SessionInfo session;
            if (StringsKt.isBlank(sessionToken)) {
                session = null;
            } else {
                String displayName = sessionPrefs.getString("display_name", "");
                String email = sessionPrefs.getString("email", "");
                session = new SessionInfo(sessionToken,
                        displayName == null ? "" : displayName,
                        email == null ? "" : email,
                        sessionPrefs.getLong("user_id", 0L));
            }
            if (session == null) {
                service.sendDpsSnapshotBroadcast(mode, false, app.binary.UiStrings.lookup("로그인 후 웹 업로드를 이용할 수 있습니다. 기록은 기기에 저장했습니다."), savedFile.getName(), "");
                return;
            }
            String token = session.sessionToken;
            if (token.trim().isEmpty()) {
                service.sendDpsSnapshotBroadcast(mode, false, app.binary.UiStrings.lookup("로그인 후 웹 업로드를 이용할 수 있습니다. 기록은 기기에 저장했습니다."), savedFile.getName(), "");
                return;
            }
            MobileBattleUploadResult result = AppDataUtils.buildUploadPayload(token, snapshot, "mobile_manual", null, 112);
            // A failed upload is logged with its error and reported with the saved file name but
            // no URL.
            if (!result.ok) {
                service.appendLog("dps snapshot upload failed: " + result.errorMessage);
                service.sendDpsSnapshotBroadcast(mode, false, app.binary.UiStrings.lookup("웹 업로드에 실패했습니다. 기록은 기기에 저장했습니다."), savedFile.getName(), "");
                return;
            }
            service.appendLog("dps snapshot uploaded: " + result.viewUrl);
            service.sendDpsSnapshotBroadcast(mode, true, app.binary.UiStrings.lookup("전투 기록을 웹에 업로드했습니다."), savedFile.getName(), result.viewUrl);
        } catch (Throwable error) {
            service.appendLog("dps snapshot " + mode + " failed: " + error.getMessage());
            service.sendDpsSnapshotBroadcast(mode, false, app.binary.UiStrings.lookup(upload ? "웹 업로드에 실패했습니다." : "전투 기록 저장에 실패했습니다."), "", "");
        } finally {
            busy.set(false);
        }
    }
}
