/*
 * A Runnable that carries one of two background network jobs, chosen by kind, which each
 * constructor fixes. Kind 0 posts a notification event for a session to the server's Discord
 * notification endpoint and reports unexpected failures through the dispatcher. Kind 1 rebuilds
 * the signed-in session from preferences and uploads a captured battle record at most once per
 * upload key, logging through CaptureService. The generic Object fields are shared by both jobs
 * and cast back to whatever the matching constructor stored, so a field's meaning depends on kind.
 */
package app.binary;

import android.content.SharedPreferences;


import com.m1i.lli.capture.CaptureService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class BackgroundTask implements Runnable {
    /** 0 sends a Discord notification, 1 auto-uploads a DPS record. */
    public final int kind;
    /**
     * owner holds a NotificationDispatcher for kind 0 and a CaptureService for kind 1. data holds
     * a SessionInfo or a JSONObject. body and extra hold message and client event id strings or
     * JSONObjects. key holds a character name or an upload key.
     */
    public final Object owner;
    public final String label;
    public final Object data;
    public final Object body;
    public final String key;
    public final Object extra;
    public final String title;

    public BackgroundTask(NotificationDispatcher notificationDispatcher, SessionInfo sessionInfo, String eventType, String characterName, String title, String message, String clientEventId) {
        this.kind = 0;
        this.owner = notificationDispatcher;
        this.data = sessionInfo;
        this.label = eventType;
        this.key = characterName;
        this.title = title;
        this.body = message;
        this.extra = clientEventId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NotificationDispatcher dispatcher = (NotificationDispatcher) this.owner;
                SessionInfo session = (SessionInfo) this.data;
                String eventType = this.label;
                String characterName = this.key;
                String title = this.title;
                String message = (String) this.body;
                String clientEventId = (String) this.extra;
                String sessionToken = session.sessionToken;
                OptionalText result;
                // A whitespace-only token short-circuits to a failure with the text
                // session_token_missing without any request. That text is not one of the two
                // ignored codes, so it is reported below.
                if (sessionToken.trim().isEmpty()) {
                    result = new OptionalText("session_token_missing", false);
                } else {
                    HttpURLConnection connection = null;
                    try {
                        // Null eventType, characterName and message become empty strings. title
                        // and clientEventId are trimmed directly, so a null there throws inside
                        // the try and becomes an error result. occurred_at_utc is Instant's
                        // ISO-8601 text in UTC, ending in Z.
                        JSONObject payload = new JSONObject()
                                .put("session_token", sessionToken)
                                .put("event_type", eventType == null ? "" : eventType.trim())
                                .put("character_name", characterName == null ? "" : characterName.trim())
                                .put("title", title.trim())
                                .put("message", message == null ? "" : message.trim())
                                .put("client_event_id", clientEventId.trim())
                                .put("occurred_at_utc", Instant.now().toString());
                        String url = RegionConfig.baseUrl().concat("/api/notifications/discord");
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        // The 8 s connect and 12 s read timeouts bound how long this worker thread
                        // can block on the server.
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(12000);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream outputStream = connection.getOutputStream();
                        Charset charset = StandardCharsets.UTF_8;
                        // Closing the writer through try-with-resources flushes and closes the
                        // request body before getResponseCode waits for the reply.
                        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, charset)) {
                            writer.write(payload.toString());
                        }
                        int responseCode = connection.getResponseCode();
                        InputStream inputStream;
                        // For non-2xx codes the body is only available through getErrorStream,
                        // which can be null, so the null check below falls back to empty text.
                        if (responseCode >= 200 && responseCode < 300) {
                            inputStream = connection.getInputStream();
                        } else {
                            inputStream = connection.getErrorStream();
                        }
                        String responseText;
                        if (inputStream != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            // Reads in 4096-byte chunks until read returns -1. A zero-length read
                            // is skipped instead of ending the loop.
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                if (read > 0) {
                                    stream.write(buffer, 0, read);
                                }
                            }
                            responseText = stream.toString(StandardCharsets.UTF_8.name());
                        } else {
                            responseText = "";
                        }
                        JSONObject response;
                        // An empty body becomes an empty object, so the opt lookups below fall
                        // back to their defaults. A non-JSON body throws and ends up in the catch.
                        if (responseText.trim().isEmpty()) {
                            response = new JSONObject();
                        } else {
                            response = new JSONObject(responseText);
                        }
                        // On an HTTP failure the server's message is used if present, otherwise
                        // text such as http_500 for a 500 reply. On a 2xx reply the send counts as
                        // successful only when the body has ok set to true; otherwise it fails
                        // with the message or empty text.
                        if (responseCode < 200 || responseCode >= 300) {
                            result = new OptionalText(response.optString("message", "http_" + responseCode), false);
                        } else {
                            boolean ok = response.optBoolean("ok", false);
                            result = new OptionalText(response.optString("message", ""), ok);
                        }
                    } catch (Throwable e) {
                        // Any exception, including I/O and JSON parse errors, becomes failure text
                        // of the form SimpleClassName:message, for example SocketTimeoutException
                        // followed by its message.
                        result = new OptionalText(e.getClass().getSimpleName() + ":" + e.getMessage(), false);
                    } finally {
                        // disconnect runs on every exit path once openConnection has returned.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                String text = result.text;
                if (!result.hasValue) {
                    // Failure text is passed through NotificationDispatcher.normalize before the
                    // comparison, so whether a code is skipped depends on that method's output.
                    String code = NotificationDispatcher.normalize(text);
                    // Missing or disabled Discord links are expected and not reported.
                    if (!"discord_not_linked".equals(code) && !"discord_disabled".equals(code)) {
                        dispatcher.reportError("\ub514\uc2a4\ucf54\ub4dc \uc54c\ub9bc \uc804\uc1a1 \uc2e4\ud328: ".concat(text));
                    }
                }
                return;
            }
            default: {
                // Kind 1 works only from the values the second constructor stored, plus the
                // session preferences read fresh on every run.
                CaptureService service = (CaptureService) this.owner;
                String label = this.label;
                JSONObject data = (JSONObject) this.data;
                JSONObject body = (JSONObject) this.body;
                String uploadKey = this.key;
                JSONObject extra = (JSONObject) this.extra;
                String title = this.title;
                try {
                    // The getString defaults and null guards mean missing keys give empty strings
                    // and a user id of 0. A blank token yields a null session, which falls through
                    // to the not-logged-in log.
                    SharedPreferences sharedPreferences = service.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0);
                    String token = sharedPreferences.getString("session_token", "");
                    if (token == null) {
                        token = "";
                    }
                    SessionInfo session;
                    if (StringsKt.isBlank(token)) {
                        session = null;
                    } else {
                        String displayName = sharedPreferences.getString("display_name", "");
                        String name = displayName == null ? "" : displayName;
                        String email = sharedPreferences.getString("email", "");
                        String mail = email == null ? "" : email;
                        long userId = sharedPreferences.getLong("user_id", 0L);
                        session = new SessionInfo(token, name, mail, userId);
                    }
                    if (session != null && !session.sessionToken.trim().isEmpty()) {
                        // An empty upload key ends the run without uploading or logging anything.
                        if (!uploadKey.isEmpty()) {
                            // The same record is uploaded only once.
                            if (uploadKey.equals(service.lastUploadedKey)) {
                                return;
                            }
                            // lastUploadedKey is set only after a successful upload, so a failed
                            // upload leaves the key free to be retried on a later run.
                            MobileBattleUploadResult upload = AppDataUtils.submitBattleUpload(session.sessionToken, body, label, title, extra, data);
                            if (!upload.ok) {
                                service.appendLog("dps auto upload failed (" + label + "): " + upload.errorMessage);
                                return;
                            }
                            service.lastUploadedKey = uploadKey;
                            service.appendLog("dps auto uploaded (" + label + "): " + upload.viewUrl);
                            // On success a snapshot broadcast with reason auto_upload and success
                            // true carries a localized message and the server's result text.
                            service.sendDpsSnapshotBroadcast("auto_upload", true,
                                    UiStrings.lookup("\uc804\ud22c \uae30\ub85d\uc744 \uc790\ub3d9 \uc5c5\ub85c\ub4dc\ud588\uc2b5\ub2c8\ub2e4."),
                                    "", upload.viewUrl);
                        }
                        return;
                    }
                    service.appendLog("dps auto upload skipped (" + label + "): not logged in");
                } catch (Throwable e) {
                    service.appendLog("dps auto upload failed (" + label + "): " + e.getMessage());
                }
                return;
            }
        }
    }

    public BackgroundTask(CaptureService captureService, String label, JSONObject data, JSONObject body, String uploadKey, JSONObject extra, String title) {
        this.kind = 1;
        this.owner = captureService;
        this.label = label;
        this.data = data;
        this.body = body;
        this.key = uploadKey;
        this.extra = extra;
        this.title = title;
    }
}
