/*
 * The homework service. It keeps the last homework document the server sent and its revision, and
 * talks to the service under RegionConfig.baseUrl() with JSON bodies:
 *   GET  /api/app/homework?session_token=<token>  ->  {ok, revision, document, message}
 *        (syncFromServer gets this address whole from its caller)
 *   POST /api/app/homework/sync  {session_token, source, account, commands[]}
 *        ->  {ok, mode, revision, need_full_sync, applied, message, document}
 * The document is {characters:[{characterKey, name, accountCodeHex, serverName, tasks[{name, done}]}]}.
 * Commands: {kind:"account_delete", account_code_hex, server_name} removes an account's characters,
 * {kind:"character_delete", character_key} removes one character, and {kind:"character_update",
 * character{characterKey, ...}} merges the fields into that character; with source "char_info" the
 * characters of account are merged in the same way. A target the server does not hold answers
 * need_full_sync. A 401 reply is stored in SessionCache for the token, so later requests with it
 * end at once. The static state is guarded by the INSTANCE monitor.
 */
package app.binary;

import com.m1i.lli.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServices {
    public static final AppServices INSTANCE = new AppServices();
    /** The last document the server sent, or null before the first one and after clearSession. */
    public static volatile JSONObject cachedRoot;
    /** The server's revision of cachedRoot, 0 when there is none. */
    public static volatile long currentRevision;

    /** Drops the signed-out session's document and revision. */
    public final void clearSession() {
        synchronized (INSTANCE) {
            cachedRoot = null;
            currentRevision = 0L;
        }
    }

    /** The homework document to show, or null when none has been loaded. */
    public final JSONObject getHomeworkData() {
        return cachedRoot;
    }

    /** The result stored for a session token the server refused, or null. */
    public final SyncResult findCachedResult(String token) {
        return SessionCache.INSTANCE.get(token);
    }

    /** Sends capture changes: the account JSON and the changes as commands, source char_info or incremental. */
    public final SyncResult syncChanges(String token, JSONObject accountJson, JSONArray changes, boolean charInfo) {
        SyncResult cached = findCachedResult(token);
        if (cached != null) {
            return cached;
        }
        return submitSyncRequest(token, changes, charInfo ? "char_info" : "incremental", accountJson);
    }

    /** Loads the document from url and stores it; the result's success is false on any refusal. */
    public static LoadResult syncFromServer(String url) {
        int[] status = new int[1];
        JSONObject reply = exchange("GET", url, null, status);
        boolean ok = status[0] >= 200 && status[0] < 300 && reply.optBoolean("ok", false);
        if (ok) {
            store(reply);
        }
        return new LoadResult(reply.optString("message", ""), ok);
    }

    /**
     * Posts commands with the document they were checked against (sent as account) and returns the
     * server's answer; a success stores the returned document and revision.
     */
    public static SyncResult submitSyncRequest(String token, JSONArray commands, String source, JSONObject root) {
        try {
            JSONObject body = new JSONObject().put("session_token", token).put("source", source).put("account", root).put("commands", commands);
            int[] status = new int[1];
            JSONObject reply = exchange("POST", RegionConfig.baseUrl() + "/api/app/homework/sync", body, status);
            if (status[0] == 401) {
                SyncResult refused = new SyncResult(false, true, "", currentRevision, false, 0, reply.optString("message", "session_invalid"));
                SessionCache.INSTANCE.put(token, refused);
                return refused;
            }
            if (status[0] < 200 || status[0] >= 300) {
                return new SyncResult(false, false, "", currentRevision, false, 0, reply.optString("message", "http_" + status[0]));
            }
            boolean ok = reply.optBoolean("ok", false);
            if (ok) {
                store(reply);
            }
            return new SyncResult(ok, false, reply.optString("mode", source), reply.optLong("revision", currentRevision),
                    reply.optBoolean("need_full_sync", false), reply.optInt("applied", 0), reply.optString("message", ""));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Trimmed and upper-cased, "" for null. */
    public static String resolveAccountCode(String accountCodeHex) {
        return accountCodeHex == null ? "" : accountCodeHex.trim().toUpperCase(Locale.ROOT);
    }

    /** Trimmed, "" for null. */
    public static String resolveServerName(String serverName) {
        return serverName == null ? "" : serverName.trim();
    }

    /** A copy of the document that always has a characters array. */
    public static JSONObject normalizeAccounts(JSONObject root) {
        try {
            JSONObject copy = new JSONObject(root.toString());
            if (copy.optJSONArray("characters") == null) {
                copy.put("characters", new JSONArray());
            }
            return copy;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** True when a character of root belongs to the account code on the server name. */
    public static boolean containsAccount(JSONObject root, String accountCode, String serverName) {
        JSONArray characters = root.optJSONArray("characters");
        for (int i = 0; characters != null && i < characters.length(); i++) {
            JSONObject character = characters.optJSONObject(i);
            if (character != null && resolveAccountCode(MainActivity.firstString(character, "accountCodeHex", "AccountCodeHex")).equals(accountCode)
                    && resolveServerName(MainActivity.firstString(character, "serverName", "ServerName")).equals(serverName)) {
                return true;
            }
        }
        return false;
    }

    /** True when root holds a character with the same characterKey (or id) as character. */
    public static boolean containsCharacter(JSONObject root, JSONObject character) {
        String key = MainActivity.firstString(character, "characterKey", "id");
        JSONArray characters = root.optJSONArray("characters");
        for (int i = 0; !key.isEmpty() && characters != null && i < characters.length(); i++) {
            JSONObject other = characters.optJSONObject(i);
            if (other != null && MainActivity.firstString(other, "characterKey", "id").equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The character_delete command for a character of the document. */
    public static JSONObject buildDeleteTarget(JSONObject character) {
        try {
            String key = MainActivity.firstString(character, "characterKey", "id");
            String accountCode = resolveAccountCode(MainActivity.firstString(character, "accountCodeHex", "AccountCodeHex"));
            String serverName = resolveServerName(MainActivity.firstString(character, "serverName", "ServerName"));
            return new JSONObject()
                    .put("kind", "character_delete")
                    .put("character_key", key)
                    .put("characterKey", key)
                    .put("account_code_hex", accountCode)
                    .put("accountCodeHex", accountCode)
                    .put("server_name", serverName)
                    .put("serverName", serverName);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Stores a successful reply's document (when it has one) and revision.
    private static void store(JSONObject reply) {
        synchronized (INSTANCE) {
            JSONObject document = reply.optJSONObject("document");
            if (document != null) {
                cachedRoot = document;
            }
            currentRevision = reply.optLong("revision", currentRevision);
        }
    }

    // Sends one request (a body makes it carry JSON) and returns the reply's JSON, {} for a blank
    // body; status[0] gets the HTTP code.
    private static JSONObject exchange(String method, String url, JSONObject body, int[] status) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(12_000);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                        writer.write(body.toString());
                    }
                }
                status[0] = connection.getResponseCode();
                InputStream stream = status[0] >= 200 && status[0] < 300 ? connection.getInputStream() : connection.getErrorStream();
                String text = "";
                if (stream != null) {
                    try (InputStream in = stream) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them, as the callers' own code does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
