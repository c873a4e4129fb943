/*
 * STAND-IN for the app's web side (not part of the app): one small HTTP server on 127.0.0.1, built
 * on the JDK's com.sun.net.httpserver, that keeps state in memory and answers the app's requests
 * under "/", "/tw/" and "/jp/" (one state for all three). Point the app at it with the system
 * property lli.baseUrl=http://127.0.0.1:<port>.
 *   GET  /api/app/login/google?state&redirect_uri  plain sign-in page: issues a code and links to
 *        redirect_uri?code&state (sign-in itself is not rebuilt)
 *   POST /api/app/session/exchange {code}           issues a session for an issued code
 *   POST /api/app/session/restore {session_token}   checks a session (unknown: session_invalid)
 *   POST /api/uploads/create {session_token, ...}   stores a battle record: upload_key, view_url
 *   GET  /uploads/<key>                             serves a stored battle record
 *   POST /api/studio/snapshots (Bearer session)     stores a studio snapshot: ok, applied
 *   POST /api/notifications/discord {session_token} records a notification for the session
 *   GET  /api/app/homework?session_token            the session's homework document and revision
 *   POST /api/app/homework/sync {session_token, source, account, commands}
 *        applies account_delete, character_delete and character_update commands (and with source
 *        char_info the characters of account) to the document; each applying request adds 1 to
 *        the revision; a delete target it does not hold answers need_full_sync
 *   GET  /me/homework                               the service page: the documents as text
 * Unknown sessions get 401; failNext and answerNext make the next requests answer 503 or a given
 * status and body instead. Tests start it with start(0) and use the static accessors.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebStandIn {
    /** What the server keeps for one session. */
    public static final class Session {
        public final JSONObject user;
        public JSONObject document = new JSONObject();
        public long revision;
        public final List<JSONObject> notifications = new ArrayList<>();
        public final List<JSONObject> snapshots = new ArrayList<>();

        Session(JSONObject user) {
            this.user = user;
        }
    }

    private static HttpServer server;
    private static final Map<String, JSONObject> codes = new LinkedHashMap<>();
    private static final Map<String, JSONObject> usersByEmail = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static final Map<String, JSONObject> uploads = new LinkedHashMap<>();
    private static int failCount;
    private static int failStatus;
    private static String failBody;

    private WebStandIn() {
    }

    /** Starts the server on 127.0.0.1 with empty state (port 0: any free port) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        codes.clear();
        usersByEmail.clear();
        sessions.clear();
        uploads.clear();
        failCount = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebStandIn::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server; the state stays readable until the next start. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Issues a sign-in code for the user with this name and email, as the sign-in page does. */
    public static synchronized String issueCode(String displayName, String email) throws JSONException {
        String code = UUID.randomUUID().toString();
        codes.put(code, user(displayName, email));
        return code;
    }

    /** Opens a session for the user, as an exchanged code does, and returns its token. */
    public static synchronized String openSession(String displayName, String email) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user(displayName, email)));
        return token;
    }

    /** The session kept for the token, or null. */
    public static synchronized Session session(String token) {
        return sessions.get(token);
    }

    /** Forgets the session, so the server refuses its token from now on. */
    public static synchronized void forgetSession(String token) {
        sessions.remove(token);
    }

    /** Replaces the session's homework document, adding 1 to its revision. */
    public static synchronized void setDocument(String token, JSONObject document) {
        Session session = sessions.get(token);
        session.document = document;
        session.revision++;
    }

    /** The stored battle record for an upload key, or null. */
    public static synchronized JSONObject upload(String key) {
        return uploads.get(key);
    }

    /** Makes the next count requests answer 503. */
    public static synchronized void failNext(int count) {
        answerNext(count, 503, "{\"ok\":false,\"message\":\"unavailable\"}");
    }

    /** Makes the next count requests answer status with body ("" for a blank body). */
    public static synchronized void answerNext(int count, int status, String body) {
        failCount = count;
        failStatus = status;
        failBody = body;
    }

    /** Starts the server on the port given (default 0) and prints its address. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("web stand-in on http://127.0.0.1:" + port + " (-Dlli.baseUrl=http://127.0.0.1:" + port + ")");
    }

    private static JSONObject user(String displayName, String email) throws JSONException {
        JSONObject user = usersByEmail.get(email);
        if (user == null) {
            user = new JSONObject().put("id", usersByEmail.size() + 1L).put("display_name", displayName).put("email", email);
            usersByEmail.put(email, user);
        }
        return user;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int[] status = {200};
        String[] type = {"application/json; charset=utf-8"};
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (WebStandIn.class) {
                reply = answer(exchange, body, status, type);
            }
        } catch (JSONException e) {
            status[0] = 400;
            reply = "{\"ok\":false,\"message\":\"invalid_json\",\"error\":\"invalid_json\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type[0]);
        exchange.sendResponseHeaders(status[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(HttpExchange exchange, String body, int[] status, String[] type) throws JSONException {
        if (failCount > 0) {
            failCount--;
            status[0] = failStatus;
            return failBody;
        }
        String path = exchange.getRequestURI().getPath();
        String region = path.matches("/(tw|jp)/.*") ? path.substring(0, 3) : "";
        path = path.substring(region.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        String token = request.optString("session_token", query.getOrDefault("session_token", ""));
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/api/studio/snapshots")) {
            token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        }
        Session session = sessions.get(token);
        switch (path) {
            case "/api/app/login/google": {
                String code = issueCode("Stand-in user", "user@standin.example");
                String back = query.getOrDefault("redirect_uri", "") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                        + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
                type[0] = "text/html; charset=utf-8";
                return "<html><body><p>Stand-in sign-in. Code: " + code + "</p><p><a href=\"" + back + "\">Sign in</a></p></body></html>";
            }
            case "/api/app/session/exchange": {
                JSONObject user = codes.remove(request.optString("code"));
                if (user == null) {
                    status[0] = 400;
                    return new JSONObject().put("ok", false).put("message", "code_invalid").toString();
                }
                String newToken = UUID.randomUUID().toString();
                sessions.put(newToken, new Session(user));
                return new JSONObject().put("ok", true).put("session_token", newToken).put("user", user).toString();
            }
            case "/me/homework": {
                type[0] = "text/plain; charset=utf-8";
                StringBuilder page = new StringBuilder("Homework (stand-in service page)\n");
                for (Session each : sessions.values()) {
                    page.append(each.user.optString("email")).append(" rev ").append(each.revision).append(": ").append(each.document).append('\n');
                }
                return page.toString();
            }
            default:
                break;
        }
        if (path.startsWith("/uploads/")) {
            JSONObject record = uploads.get(path.substring(9));
            status[0] = record == null ? 404 : 200;
            return record == null ? "{\"ok\":false,\"message\":\"not_found\"}" : record.toString();
        }
        if (session == null) {
            status[0] = 401;
            return new JSONObject().put("ok", false).put("message", "session_invalid").put("error", "session_invalid").toString();
        }
        switch (path) {
            case "/api/app/session/restore":
                return new JSONObject().put("ok", true).put("user", session.user).toString();
            case "/api/uploads/create": {
                String key = UUID.randomUUID().toString().replace("-", "");
                uploads.put(key, request);
                String view = "http://" + exchange.getRequestHeaders().getFirst("Host") + region + "/uploads/" + key;
                return new JSONObject().put("ok", true).put("upload_key", key).put("view_url", view).toString();
            }
            case "/api/studio/snapshots":
                session.snapshots.add(request);
                return new JSONObject().put("ok", true).put("applied", true).toString();
            case "/api/notifications/discord":
                session.notifications.add(request);
                return new JSONObject().put("ok", true).toString();
            case "/api/app/homework":
                return new JSONObject().put("ok", true).put("revision", session.revision).put("document", session.document).toString();
            case "/api/app/homework/sync":
                return sync(session, request);
            default:
                status[0] = 404;
                return "{\"ok\":false,\"message\":\"not_found\"}";
        }
    }

    // Applies a sync request to a copy of the document and keeps the copy when every target held.
    private static String sync(Session session, JSONObject request) throws JSONException {
        String source = request.optString("source");
        JSONObject document = new JSONObject(session.document.toString());
        JSONArray characters = document.optJSONArray("characters");
        if (characters == null) {
            characters = new JSONArray();
            document.put("characters", characters);
        }
        JSONArray commands = request.optJSONArray("commands");
        JSONObject account = request.optJSONObject("account");
        JSONArray accountCharacters = account == null ? null : account.optJSONArray("characters");
        int applied = 0;
        boolean missing = false;
        for (int i = 0; "char_info".equals(source) && accountCharacters != null && i < accountCharacters.length(); i++) {
            applied += update(characters, accountCharacters.optJSONObject(i));
        }
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            String kind = command == null ? "" : command.optString("kind");
            if (kind.equals("character_update")) {
                applied += update(characters, command.optJSONObject("character"));
            } else if (kind.equals("account_delete") || kind.equals("character_delete")) {
                int removed = 0;
                for (int j = characters.length() - 1; j >= 0; j--) {
                    JSONObject character = characters.optJSONObject(j);
                    boolean target = kind.equals("character_delete")
                            ? key(character).equals(command.optString("character_key"))
                            : character.optString("accountCodeHex").trim().toUpperCase(Locale.ROOT).equals(command.optString("account_code_hex").trim().toUpperCase(Locale.ROOT))
                                    && character.optString("serverName").trim().equals(command.optString("server_name").trim());
                    if (target) {
                        characters.remove(j);
                        removed++;
                    }
                }
                missing |= removed == 0;
                applied += removed == 0 ? 0 : 1;
            }
        }
        JSONObject reply = new JSONObject().put("mode", source);
        if (missing) {
            return reply.put("ok", false).put("need_full_sync", true).put("applied", 0).put("revision", session.revision)
                    .put("message", "delete_target_missing").toString();
        }
        if (applied > 0) {
            session.document = document;
            session.revision++;
        }
        return reply.put("ok", true).put("need_full_sync", false).put("applied", applied).put("revision", session.revision)
                .put("message", "").put("document", session.document).toString();
    }

    // Merges the character's fields into the one with the same key, or adds it; 1 when applied.
    private static int update(JSONArray characters, JSONObject character) throws JSONException {
        if (character == null || key(character).isEmpty()) {
            return 0;
        }
        for (int i = 0; i < characters.length(); i++) {
            JSONObject existing = characters.optJSONObject(i);
            if (existing != null && key(existing).equals(key(character))) {
                for (Iterator<String> names = character.keys(); names.hasNext(); ) {
                    String name = names.next();
                    existing.put(name, character.get(name));
                }
                return 1;
            }
        }
        characters.put(new JSONObject(character.toString()));
        return 1;
    }

    private static String key(JSONObject character) {
        return character == null ? "" : character.optString("characterKey", character.optString("id", ""));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
