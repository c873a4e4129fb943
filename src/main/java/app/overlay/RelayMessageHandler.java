/*
 * Routes relay JSON messages into CaptureService. Presence snapshots and updates go straight to
 * the roster. A relay_event is filtered by session and sender: it caches the sender's name and
 * server name, then stores or clears a shared profile or forwards combat events to
 * processCombatEvent. The result callback only appends text to the service log. Any parse or
 * processing Throwable is swallowed, so bad input is dropped without a trace.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

import java.time.Instant;
import java.util.Locale;

import app.binary.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayMessageHandler implements ResultCallback, ViewportListener {
    public final CaptureService service;

    public RelayMessageHandler(CaptureService service) {
        this.service = service;
    }

    @Override
    public void onResult(String text) {
        service.appendLog(text);
    }

    public void handleRelayJson(String json) {
        CaptureService captureService = service;
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject message = new JSONObject(json);
            // Type matching ignores case and surrounding spaces: " Relay_Event " matches
            // relay_event.
            String type = message.optString("type", "").trim().toLowerCase(Locale.US);
            if ("presence_snapshot".equals(type)) {
                captureService.updatePlayerRoster(message);
                return;
            }
            if ("presence_update".equals(type)) {
                captureService.updatePlayerEntry(message);
                return;
            }
            // Unknown message types are ignored.
            if (!"relay_event".equals(type)) {
                return;
            }
            String currentSession = captureService.mapSession == null ? "" : captureService.mapSession.trim().toUpperCase(Locale.US);
            String eventSession = message.optString("session", "").trim().toUpperCase(Locale.US);
            // A session mismatch drops the event only when both sides are non-empty. "ab1 " and
            // "AB1" match, and an empty session on either side lets the event through.
            if (!eventSession.isEmpty() && !currentSession.isEmpty() && !eventSession.equals(currentSession)) {
                return;
            }
            JSONObject from = message.optJSONObject("from");
            if (from == null) {
                return;
            }
            // player_id is preferred, and self_code is used only when player_id is missing or not
            // positive.
            long senderKey = from.optLong("player_id", 0L);
            if (senderKey <= 0L) {
                senderKey = from.optLong("self_code", 0L);
            }
            if (senderKey <= 0L) {
                return;
            }
            // Events from the active character itself are dropped, so relayed copies of local
            // activity are not counted twice.
            if (senderKey == captureService.activeCharacterKey.get()) {
                return;
            }
            String senderName = from.optString("player_name", "").trim();
            // The server_name value is what gets stored in serverNames.
            String senderIcon = from.optString("server_name", "").trim();
            if (!senderName.isEmpty()) {
                captureService.characterNames.put(senderKey, senderName);
            }
            if (!senderIcon.isEmpty()) {
                captureService.serverNames.put(senderKey, senderIcon);
            }
            JSONObject event = message.optJSONObject("event");
            if (event == null) {
                return;
            }
            String eventType = event.optString("type", "").trim().toLowerCase(Locale.US);
            if ("profile_share".equals(eventType)) {
                String visibility = event.optString("visibility", "session").trim().toLowerCase(Locale.US);
                // Direct shares count only if their target equals the active character's id and
                // both ids are positive. Visibility defaults to "session", which any session
                // member accepts.
                if ("direct".equals(visibility)) {
                    long targetPlayerId = event.optLong("target_player_id", 0L);
                    long activePlayerId = captureService.activeCharacterKey.get();
                    if (targetPlayerId <= 0L || activePlayerId <= 0L || targetPlayerId != activePlayerId) {
                        return;
                    }
                }
                JSONObject snapshot = event.optJSONObject("snapshot");
                if (snapshot == null) {
                    return;
                }
                // Rebuilding from the string gives a deep copy, so the added fields never alter
                // the incoming message.
                JSONObject shared = new JSONObject(event.toString());
                // Records the event's session, or the local one when the event named none, plus
                // the receive time as an ISO-8601 UTC string.
                shared.put("_relay_session", eventSession.isEmpty() ? currentSession : eventSession);
                shared.put("_received_at_utc", Instant.now().toString());
                JSONObject normalizedSnapshot = shared.optJSONObject("snapshot");
                // A snapshot without a positive PlayerId is credited to the sender.
                if (normalizedSnapshot != null && normalizedSnapshot.optLong("PlayerId", 0L) <= 0L) {
                    normalizedSnapshot.put("PlayerId", senderKey);
                }
                // Keyed by sender, so a newer share replaces the older one; profile_share_clear
                // removes it.
                captureService.sharedProfiles.put(senderKey, shared);
                return;
            }
            if ("profile_share_clear".equals(eventType)) {
                captureService.sharedProfiles.remove(senderKey);
                return;
            }
            if ("battle_batch".equals(eventType)) {
                JSONArray events = event.optJSONArray("events");
                if (events == null) {
                    return;
                }
                // Non-object entries in the batch are skipped; each object is handled as its own
                // combat event from the same sender.
                for (int i = 0; i < events.length(); i++) {
                    JSONObject innerEvent = events.optJSONObject(i);
                    if (innerEvent != null) {
                        captureService.processCombatEvent(innerEvent, senderKey);
                    }
                }
                return;
            }
            // Any other event type is treated as a single combat event.
            captureService.processCombatEvent(event, senderKey);
        } catch (Throwable ignored) {
        }
    }
}
