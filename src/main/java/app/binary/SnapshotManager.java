/*
 * Tracks the selected account and character, keeps their decoded snapshot sections and housing
 * ownership signals, and uploads the assembled JSON to the server. setCharacter and reset clear
 * per-character state. receivePacket stores ownership data and runs a two-step owner check,
 * handing the second step to a single-thread executor. buildSnapshot stores the parsed sections,
 * toJson adds shared fashion items and, when isOwner holds, the housing layout, and uploadSnapshot
 * posts that string. All mutable state is in static fields: the static synchronized methods lock
 * the class monitor, while the instance synchronized methods lock INSTANCE.
 */
package app.binary;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SnapshotManager {

    public static final SnapshotManager INSTANCE = new SnapshotManager();
    /**
     * Incremented whenever a pending check starts, is cleared or fails, and captured into each
     * submitted OwnerCheckTask, so a task carries the value that was current when it was queued.
     */
    public static volatile long revision;
    public static String accountCode = "";
    public static int characterIndex = -1;
    public static String characterName = "";
    public static JSONObject snapshotJson = null;
    public static String ownershipData = "";
    public static JSONObject housingState = null;
    /**
     * Holds the bytes from an opcode 0 packet until their opcode 1 follow-up arrives; the next
     * packet other than opcode 3 consumes them.
     */
    public static byte[] pendingBytes = null;
    /**
     * Set from SystemClock.elapsedRealtime, a monotonic clock, so changes to the wall clock do not
     * affect the 30-second window.
     */
    public static long pendingSince = 0L;
    /**
     * Starts as the empty set, and clearPending sets it back to that; isOwner casts each element to
     * Number.
     */
    public static Set ownerIds = kotlin.collections.SetsKt.emptySet();
    public static String statusMessage = UiStrings.lookup("입주자 목록을 열어 공동소유자를 확인해 주세요.");
    public static String homeTimestamp = "";
    public static String errorMessage = "";
    /**
     * With one worker, a one-slot queue and DiscardOldestPolicy, at most one check waits while
     * another runs; a newer submission evicts the waiting one instead of being rejected.
     */
    public static final ThreadPoolExecutor uploadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * When ownershipData is non-empty, it is tested against housingState's housingId through
     * areEqual, and a match returns true. Otherwise, or when there is no match, the method returns
     * true if any id in ownerIds matches accountCode through AppDataUtils.matchesEncodedId. A null
     * housingState always yields false, even when ownerIds would match.
     */
    public static boolean isOwner() {
        if (housingState == null) return false;
        if (ownershipData.length() > 0) {
            JSONObject json = housingState;
            if (Intrinsics.areEqual(json != null ? json.optString("housingId") : null, ownershipData)) return true;
        }
        Set set = ownerIds;
        if (set.isEmpty()) return false;
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            if (AppDataUtils.matchesEncodedId(((Number) iterator.next()).longValue(), accountCode)) {
                return true;
            }
        }
        return false;
    }

    public static final synchronized void setCharacter(int charIndex, String accCode, String charName) {
        // The call is ignored, with all state left as it is, when isBlank holds for accCode or
        // charIndex is negative.
        if (StringsKt.isBlank(accCode) || charIndex < 0) return;

        // Switching to a different account or character drops every per-character field, so
        // nothing from the previous one reaches the new snapshot; calling again with the same pair
        // only updates the name.
        if (!accountCode.equals(accCode) || characterIndex != charIndex) {
            clearPending();
            snapshotJson = null;
            ownershipData = "";
            housingState = null;
            homeTimestamp = "";
            errorMessage = "";
            characterName = "";
        }
        accountCode = accCode;
        characterIndex = charIndex;
        // When isBlank holds for charName, the current name is kept, and right after a switch that
        // is the empty string.
        if (!StringsKt.isBlank(charName)) {
            characterName = charName;
        }
    }

    public static final synchronized void receivePacket(int opcode, byte[] payload) {
        // Payloads over 32,768 bytes are dropped before the opcode is examined, so they neither
        // change state nor consume a pending check.
        if (payload.length > 32768) return;

        if (opcode == 3) {
            try {
                // On a parse failure the previous ownershipData is kept. Opcode 3 is handled even
                // when housingState is null, and it never touches the pending check.
                ownershipData = AppDataUtils.parseIdPayload(payload);
            } catch (Exception e) {
                // Ignore
            }
            return;
        }

        JSONObject json = housingState;
        // Every opcode except 3 needs housing state; without it the method returns without
        // changing revision or status.
        if (json == null) return;

        Object stateObj = null;
        if (opcode == 0) {
            revision++;
            // Any length other than 16 or 25, or a 25-byte form that fails a header check, leaves
            // stateObj null. pendingBytes is then cleared, and the follow-up packet is treated as
            // unmatched.
            if (payload.length == 16) {
                stateObj = Arrays.copyOf(payload, payload.length);
            } else if (payload.length == 25) {
                // Wrapped form: little-endian length 16, marker value, zero byte, then the 16 bytes
                ByteBuffer buf = ByteBuffer.wrap(payload);
                ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                // The layout is 4 + 4 + 1 + 16 = 25 bytes: bytes 0 to 3 must read 16
                // little-endian, byte 8 must be zero, and bytes 4 to 7 must equal the fixed
                // marker.
                if (buf.order(order).getInt() == 16 && payload[8] == 0) {
                    if (ByteBuffer.wrap(payload, 4, 4).order(order).getInt() == 673010210) {
                        // The range from 9 to 25 spans the 16 bytes that follow the 9-byte header.
                        stateObj = ArraysKt.copyOfRange(payload, 9, 25);
                    }
                }
            }
            pendingBytes = (byte[]) stateObj;
            pendingSince = SystemClock.elapsedRealtime();
            statusMessage = UiStrings.lookup("공동소유자 확인 중");
            return;
        }

        // The pending bytes are taken and cleared before the opcode is checked, so each opcode 0
        // packet is matched at most once; the next packet consumes them whether it is valid or
        // not.
        byte[] state = pendingBytes;
        pendingBytes = null;

        // The follow-up packet only counts within 30 seconds of the pending one
        if (opcode == 1 && state != null && SystemClock.elapsedRealtime() - pendingSince <= 30000L) {
            long currentRev = revision;
            String housingIdStr = json.optString("housingId");

            Long housingId = StringsKt.toLongOrNull(housingIdStr, 10);
            // When housingId or ownerAccountId cannot be converted, the method returns here
            // silently: the pending bytes are already gone, yet status and revision stay as the
            // opcode 0 packet left them.
            if (housingId == null) return;
            long housingIdLong = housingId.longValue();

            String ownerIdStr = json.optString("ownerAccountId");

            Long ownerId = StringsKt.toLongOrNull(ownerIdStr, 10);
            if (ownerId == null) return;
            long ownerIdLong = ownerId.longValue();

            int realmId = json.optInt("realmId");
            // The payload is copied so the task keeps its own bytes even if the caller reuses the
            // array.
            byte[] packetCopy = Arrays.copyOf(payload, payload.length);

            // The task runs on the executor's thread and receives only the values captured above,
            // never the live fields.
            uploadExecutor.execute(new OwnerCheckTask(packetCopy, state, housingIdLong, ownerIdLong, realmId, currentRev));
            return;
        }

        // Reached by an opcode 1 with no pending bytes or outside the window, and by any opcode
        // other than 0, 1 and 3.
        revision++;
        statusMessage = UiStrings.lookup("소유주 확인 불가 · 입주자 목록을 다시 열어 주세요.");
    }

    public static final synchronized void reset() {
        // The FashionItemStore class lock is taken while the SnapshotManager class lock is held,
        // giving this lock order.
        synchronized (FashionItemStore.class) {
            FashionItemStore.listsByAccountCode.clear();
        }
        clearPending();
        accountCode = "";
        characterIndex = -1;
        characterName = "";
        snapshotJson = null;
        ownershipData = "";
        housingState = null;
        homeTimestamp = "";
        errorMessage = "";
    }

    /**
     * Not synchronized itself; within this class it is called only from setCharacter and reset,
     * which hold the class monitor. It also bumps revision.
     */
    public static void clearPending() {
        revision++;
        pendingBytes = null;
        ownerIds = kotlin.collections.SetsKt.emptySet();
        statusMessage = UiStrings.lookup("입주자 목록을 열어 공동소유자를 확인해 주세요.");
    }

    public static JSONObject buildSection(String timestamp, JSONArray items, String sourceName) throws JSONException {
        return new JSONObject().put("observedAtUtc", timestamp).put("items", items).put("source", sourceName);
    }

    /**
     * The method is static and unsynchronized, so the network round trip holds no lock. It throws
     * IllegalArgumentException for a missing token or a body over 8,388,608 bytes (8 × 1024 ×
     * 1024). It throws IllegalStateException on a 401, any other non-2xx code, or a reply lacking
     * ok and applied. Only full success calls FashionItemStore.updateItems with the uploaded
     * string.
     */
    public static void uploadSnapshot(String authToken, String snapshotJsonStr) throws IOException, IllegalAccessException,
            InvocationTargetException, JSONException {
        if (StringsKt.isBlank(authToken)) {
            throw new IllegalArgumentException(UiStrings.lookup("구글 로그인이 필요합니다."));
        }

        // The size limit is checked against this encoded byte array, not against the string's
        // length.
        byte[] payloadBytes = snapshotJsonStr.getBytes(kotlin.text.Charsets.UTF_8);

        if (payloadBytes.length > 8388608) {
            throw new IllegalArgumentException(UiStrings.lookup("업로드 데이터가 서버 허용 크기를 초과했습니다."));
        }

        URLConnection urlConn = new URL(RegionConfig.baseUrl().concat("/api/studio/snapshots")).openConnection();
        HttpURLConnection httpConn = (HttpURLConnection) urlConn;

        try {
            httpConn.setRequestMethod("POST");
            httpConn.setConnectTimeout(15000);
            httpConn.setReadTimeout(45000);
            // Redirects are not followed, so a 3xx status lands in the non-2xx branch and raises
            // an upload failure.
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Authorization", "Bearer ".concat(authToken));
            httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode requires exactly payloadBytes.length bytes to be written to the
            // stream.
            httpConn.setFixedLengthStreamingMode(payloadBytes.length);

            OutputStream os = httpConn.getOutputStream();
            try {
                os.write(payloadBytes);
            } catch (Throwable t) {
                CloseableKt.closeFinally(os, t);
                throw t;
            }
            // Closing the stream completes the request body before the response code is read.
            os.close();

            int responseCode = httpConn.getResponseCode();
            if (responseCode == 401) {
                throw new IllegalStateException(UiStrings.lookup("로그인이 만료되었습니다. 구글 로그인 후 다시 시도해 주세요."));
            }

            BufferedReader reader;
            if (200 <= responseCode && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), kotlin.text.Charsets.UTF_8), 8192);
            } else {
                String errMsg = UiStrings.format("업로드 실패 (HTTP {0})", responseCode);
                try {
                    String errorBody;
                    InputStream errStream = httpConn.getErrorStream();
                    if (errStream == null) {
                        errorBody = null;
                    } else {
                        BufferedReader errReader = new BufferedReader(new InputStreamReader(errStream, kotlin.text.Charsets.UTF_8), 8192);
                        try {
                            // Read at most one char past the limit to detect oversized bodies
                            char[] buffer = new char[16385];
                            // For example, a 20,000-char body stops the loop at 16,385 and is
                            // discarded, while a 500-char body ends at end of stream and is kept.
                            int totalRead = 0;
                            while (totalRead < 16385) {
                                int read = errReader.read(buffer, totalRead, 16385 - totalRead);
                                if (read < 0) break;
                                totalRead += read;
                            }
                            if (totalRead <= 16384) {
                                errorBody = new String(buffer, 0, totalRead);
                            } else {
                                errorBody = null;
                            }
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(errReader, t);
                            throw t;
                        }
                        errReader.close();
                    }

                    if (errorBody != null) {
                        // The body must parse as a JSON object; anything else throws into the
                        // catch below, which leaves only the HTTP code in the message.
                        JSONObject errJson = new JSONObject(errorBody);
                        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"error", "diagnosticId"})) {
                            Object val = errJson.opt(key);
                            String strVal = val instanceof String ? (String) val : null;
                            if (strVal == null) continue;

                            // Only string values of 1 to 128 letters, digits, underscores or
                            // hyphens are appended, e.g. an error of quota_exceeded adds " [error:
                            // quota_exceeded]"; any other value is left out.
                            if (Pattern.compile("[A-Za-z0-9_-]{1,128}").matcher(strVal).matches()) {
                                errMsg = errMsg + " [" + key + ": " + strVal + "]";
                            }
                        }
                    }
                } catch (Exception e) {
                    // If anything fails in reading the error body, just use the fallback error message
                }

                throw new IllegalStateException(errMsg.toString());
            }

            JSONObject resBody;
            try {
                resBody = new JSONObject(TextStreamsKt.readText(reader));
            } catch (Throwable t) {
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            reader.close();

            // Both flags must be true; a 2xx reply missing either one still fails, and the local
            // store is not updated.
            if (!resBody.optBoolean("ok") || !resBody.optBoolean("applied")) {
                throw new IllegalStateException(UiStrings.lookup("서버에서 데이터를 적용하지 못했습니다.").toString());
            }

            FashionItemStore.INSTANCE.updateItems(snapshotJsonStr);
        } finally {
            // Runs on every exit, including each of the failures thrown above.
            httpConn.disconnect();
        }
    }

    /**
     * As an instance method, its synchronized locks the INSTANCE monitor, not the class monitor
     * that the static synchronized methods take. The parsed fields are accepted only for the
     * currently selected account and character. A mismatch, a missing ownership key or any parse
     * error lands in the catch, which clears snapshotJson and ownershipData and sets errorMessage.
     */
    public final synchronized void buildSnapshot(String currentAcc, int currentChar, LinkedHashMap parsedFields) {
        try {
            if (!currentAcc.equals(this.accountCode) || currentChar != this.characterIndex) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }

            // A single Instant string stamps every section as well as the top-level observedAtUtc,
            // so all of them carry the same time.
            String timestamp = Instant.now().toString();

            JSONObject sectionsObj = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) parsedFields.entrySet()) {
                String key = (String) entry.getKey();
                byte[] value = (byte[]) entry.getValue();
                if (Intrinsics.areEqual(key, "ownership")) continue;

                // Each non-ownership entry's bytes are decoded by AppDataUtils.parseStudioSection
                // and wrapped by buildSection under the same key.
                JSONArray parsedJson = AppDataUtils.parseStudioSection(key, value);
                JSONObject sectionJson = buildSection(timestamp, parsedJson, "characterPersonalDataSnapshot");
                sectionsObj.put(key, sectionJson);
            }

            byte[] ownershipBytes = (byte[]) parsedFields.get("ownership");
            // get alone cannot tell a missing key from a null value, so an absent key throws,
            // while a key present with null is passed on to parseIdPayload.
            if (ownershipBytes == null && !parsedFields.containsKey("ownership")) {
                throw new NoSuchElementException("Key ownership is missing in the map.");
            }

            this.ownershipData = AppDataUtils.parseIdPayload(ownershipBytes);

            this.snapshotJson = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("region", "KR")
                    .put("accountCode", currentAcc)
                    .put("characterIndex", currentChar)
                    .put("observedAtUtc", timestamp)
                    .put("sections", sectionsObj);

            // A successful build clears any earlier error.
            this.errorMessage = "";
        } catch (Exception e) {
            this.snapshotJson = null;
            this.ownershipData = "";
            this.errorMessage = UiStrings.lookup("패션·가구 정보를 해석하지 못했습니다. 캐릭터 재접속 후 다시 확인해 주세요.");
        }
    }

    /**
     * Throws IllegalStateException until buildSnapshot has stored a snapshot. It adds
     * characterName, a sharedFashion section when FashionItemStore has items for accountCode, and
     * a homeLayout section when isOwner holds.
     */
    public final synchronized String toJson() throws JSONException {
        JSONObject currentSnapshot = this.snapshotJson;
        if (currentSnapshot == null) {
            throw new IllegalStateException(UiStrings.lookup("캐릭터 정보를 먼저 받아 주세요.").toString());
        }

        // Round-tripping through a string gives an independent copy, so the sections added below
        // never change the stored snapshotJson.
        JSONObject snapshotCopy = new JSONObject(currentSnapshot.toString()).put("characterName", this.characterName);
        JSONArray fashionItems = FashionItemStore.INSTANCE.getItems(this.accountCode);

        if (fashionItems.length() > 0) {
            JSONObject sections = snapshotCopy.getJSONObject("sections");
            // sharedFashion is stamped at call time, not with the snapshot's own timestamp.
            String now = Instant.now().toString();
            sections.put("sharedFashion", buildSection(now, fashionItems, "normalChatConsent"));
        }

        if (isOwner()) {
            JSONObject sections = snapshotCopy.getJSONObject("sections");
            String timestamp = this.homeTimestamp;
            // Because isOwner returned true, housingState is non-null here. Its copy goes in as a
            // one-element array stamped with homeTimestamp.
            JSONObject homeCopy = new JSONObject(String.valueOf(this.housingState));
            JSONArray homeArray = new JSONArray().put(homeCopy);
            sections.put("homeLayout", buildSection(timestamp, homeArray, "channelEnteringSnapshot"));
        }

        String finalJson = snapshotCopy.toString();
        return finalJson;
    }
}
