package app.binary;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.overlay.BoardSolver;
import app.overlay.BuffTracker;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import result.ErrorResult;
import kotlin.Pair;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppDataUtils {
    public static final long[] retryDelaysMs = new long[]{0L, 2_000L, 6_000L, 15_000L};
    public static volatile StaticDataBundle cachedMappings = null;
    public static volatile long cachedAtMillis = 0L;

    @NonNull
    public static StaticDataBundle parseContentMappings(@NonNull JSONObject json) {
        List<String> list = CollectionsKt.listOf("field_boss", "abyss", "raid");
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
        if (capacity < 16) {
            capacity = 16;
        }

        Map<String, Map<String, String>> mappings = new LinkedHashMap<>(capacity);

        for (Object sectionEntry : list) {
            String section = (String) sectionEntry;
            Map<String, String> sectionMap = new LinkedHashMap<>();
            JSONArray items = json.optJSONArray(section);
            if (items == null) {
                items = new JSONArray();
            }

            int itemLength = items.length();

            for (int itemIndex = 0; itemIndex < itemLength; ++itemIndex) {
                JSONObject item = items.optJSONObject(itemIndex);
                if (item != null && isWithinActiveWindows(item)) {
                    String itemKey = item.optString("key");
                    itemKey.getClass();
                    itemKey = StringsKt.trim(itemKey).toString();
                    if (!StringsKt.isBlank(itemKey)) {
                        JSONArray names = item.optJSONArray("match_names");
                        if (names == null) {
                            names = new JSONArray();
                        }

                        int namesLength = names.length();

                        for (int nameIndex = 0; nameIndex < namesLength; ++nameIndex) {
                            String name = names.optString(nameIndex);
                            name.getClass();
                            name = StringsKt.trim(name).toString();
                            if (StringsKt.isBlank(name)) {
                                name = null;
                            }

                            if (name != null) {
                                sectionMap.put(name, itemKey);
                            }
                        }

                        String displayName = item.optString("display_name");
                        displayName.getClass();
                        displayName = StringsKt.trim(displayName).toString();
                        if (StringsKt.isBlank(displayName)) {
                            displayName = null;
                        }

                        if (displayName != null) {
                            sectionMap.put(displayName, itemKey);
                        }
                    }
                }
            }

            mappings.put(section, sectionMap);
        }

        Map<Integer, String> fieldBossByZone = mapIdToName(
                json.optJSONArray("field_boss"),
                "battle_zone_sheet_id_signed",
                "battle_zone_sheet_id",
                "id"
        );

        JSONArray abyssDungeons = null;
        String[] abyssKeys = new String[]{"abyss", "abyss_dungeons"};
        int abyssIndex = 0;

        while (abyssIndex < 2) {
            abyssDungeons = json.optJSONArray(abyssKeys[abyssIndex]);
            if (abyssDungeons != null) {
                break;
            }
            ++abyssIndex;
        }

        Map<Integer, String> abyssByDungeon = mapIdToName(abyssDungeons, "abyss_dungeon_sheet_id", "id");
        JSONArray raids = null;
        String[] raidKeys = new String[]{"raid", "raids"};
        int raidIndex = 0;

        while (raidIndex < 2) {
            raids = json.optJSONArray(raidKeys[raidIndex]);
            if (raids != null) {
                break;
            }
            ++raidIndex;
        }

        Map<Integer, String> raidByRaidId = mapIdToName(raids, "raid_sheet_id", "id");
        Set<Integer> dailySheetIds = parseIntSet(json.optJSONArray("daily_mission_membership"));
        Set<Integer> weeklySheetIds = parseIntSet(json.optJSONArray("weekly_mission_membership"));
        JSONArray bossEntries = json.optJSONArray("arbeit");
        Map<Long, TaskKey> bossByEntryId;
        if (bossEntries == null) {
            bossByEntryId = kotlin.collections.MapsKt.emptyMap();
        } else {
            bossByEntryId = new LinkedHashMap<>();
            int bossLength = bossEntries.length();

            for (int bossIndex = 0; bossIndex < bossLength; ++bossIndex) {
                JSONObject boss = bossEntries.optJSONObject(bossIndex);
                if (boss != null) {
                    long bossId = boss.optLong("id", 0L);
                    String bossKey = boss.optString("key", "");
                    bossKey.getClass();
                    bossKey = StringsKt.trim(bossKey).toString();
                    if (bossId > 0L && !StringsKt.isBlank(bossKey)) {
                        bossByEntryId.put(bossId, new TaskKey(bossKey));
                    }
                }
            }
        }

        return new StaticDataBundle(
                mappings,
                fieldBossByZone,
                abyssByDungeon,
                raidByRaidId,
                dailySheetIds,
                weeklySheetIds,
                bossByEntryId
        );
    }

    @Nullable
    public static CaptureLabel parseNamedRecord(@NonNull byte[] payload) {
        if (payload.length < 8) {
            return null;
        } else {
            int[] offset = new int[]{0};
            Integer nameLength = readIntAt(payload, offset);
            String name;
            if (nameLength == null || nameLength <= 0 || nameLength > payload.length - offset[0] || nameLength % 2 != 0) {
                name = null;
            } else {
                name = new String(payload, offset[0], nameLength, StandardCharsets.UTF_16LE);
                name = name.replace("\u0000", "").trim();
                offset[0] += nameLength;
            }

            if (name != null && !name.isEmpty() && name.length() <= 80) {
                Integer subId = readIntAt(payload, offset);
                return subId != null && subId >= 0 && offset[0] == payload.length ? new CaptureLabel(name, subId, (byte) 0) : null;
            } else {
                return null;
            }
        }
    }

    @NonNull
    public static MobileBattleUploadResult postUploadCreate(@NonNull JSONObject payload)
            throws IOException, IllegalAccessException, InvocationTargetException {
        String endpoint = RegionConfig.baseUrl() + "/api/uploads/create";
        Object element = (new URL(endpoint)).openConnection();
        element.getClass();
        HttpURLConnection connection = (HttpURLConnection) element;
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(25_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            Charset utf8 = Charsets.UTF_8;
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), utf8);

            try {
                writer.write(payload.toString());
            } catch (Throwable writeFailure) {
                try {
                    throw writeFailure;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(writer, writeFailure);
                    throw rethrown;
                }
            }

            writer.close();
            int code = connection.getResponseCode();
            InputStream stream;
            if (200 <= code && code < 300) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }

            String responseText;
            if (stream == null) {
                responseText = null;
            } else {
                InputStreamReader reader = new InputStreamReader(stream, utf8);
                BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                try {
                    responseText = TextStreamsKt.readText(bufferedReader);
                } catch (Throwable readFailure) {
                    try {
                        throw readFailure;
                    } catch (Throwable rethrown) {
                        CloseableKt.closeFinally(bufferedReader, readFailure);
                        throw rethrown;
                    }
                }
                bufferedReader.close();
            }

            if (responseText == null) {
                responseText = "";
            }

            Object parsed;
            try {
                parsed = StringsKt.isBlank(responseText) ? new JSONObject() : new JSONObject(responseText);
            } catch (Throwable parseFailure) {
                parsed = new ErrorResult(parseFailure);
            }
            JSONObject response = (JSONObject) (parsed instanceof ErrorResult ? new JSONObject() : parsed);
            MobileBattleUploadResult result;
            if (200 <= code && code < 300) {
                if (!response.optBoolean("ok", false)) {
                    String msg = response.optString("message", "invalid_response");
                    msg.getClass();
                    result = new MobileBattleUploadResult(false, null, null, msg, 6);
                } else {
                    String uploadKey = response.optString("upload_key", response.optString("uploadKey", ""));
                    uploadKey.getClass();
                    String viewUrl = response.optString("view_url", response.optString("viewUrl", ""));
                    viewUrl.getClass();
                    result = new MobileBattleUploadResult(true, uploadKey, viewUrl, null, 8);
                }
            } else {
                String msg = response.optString("message", "");
                msg.getClass();
                result = new MobileBattleUploadResult(false, null, null, StringsKt.isBlank(msg) ? ("http_" + code) : ("http_" + code + ":" + msg), 6);
            }

            connection.disconnect();
            return result;
        } catch (Throwable failure) {
            connection.disconnect();
            throw failure;
        }
    }

    @NonNull
    public static JSONObject postJsonRequest(@NonNull String path, @NonNull JSONObject payload)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        String endpoint = RegionConfig.baseUrl() + path;
        Object element = (new URL(endpoint)).openConnection();
        element.getClass();
        HttpURLConnection connection = (HttpURLConnection) element;
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            Charset utf8 = Charsets.UTF_8;
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), utf8);

            try {
                writer.write(payload.toString());
            } catch (Throwable writeFailure) {
                try {
                    throw writeFailure;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(writer, writeFailure);
                    throw rethrown;
                }
            }

            writer.close();
            int code = connection.getResponseCode();
            InputStream stream;
            if (200 <= code && code < 300) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }

            String responseText;
            if (stream == null) {
                responseText = null;
            } else {
                InputStreamReader reader = new InputStreamReader(stream, utf8);
                BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                try {
                    responseText = TextStreamsKt.readText(bufferedReader);
                } catch (Throwable readFailure) {
                    try {
                        throw readFailure;
                    } catch (Throwable rethrown) {
                        CloseableKt.closeFinally(bufferedReader, readFailure);
                        throw rethrown;
                    }
                }
                bufferedReader.close();
            }

            if (responseText == null) {
                responseText = "";
            }

            JSONObject response;
            if (StringsKt.isBlank(responseText)) {
                response = new JSONObject();
            } else {
                response = new JSONObject(responseText);
            }

            if (!(200 <= code && code < 300)) {
                throw new IllegalStateException(response.optString("message", "http_" + code));
            }

            connection.disconnect();
            return response;
        } catch (Throwable failure) {
            connection.disconnect();
            throw failure;
        }
    }

    @NonNull
    public static SharedPreferences getBuffPreferences(@NonNull Context context) {
        return context.getSharedPreferences(RegionConfig.regionSuffix("laymini_buff"), 0);
    }

    @Nullable
    public static byte[] readLengthPrefixedBytes(@NonNull byte[] payload, @NonNull int[] offset) {
        Integer length = readIntAt(payload, offset);
        if (length != null && length >= 0 && length <= 10_000_000) {
            if (offset[0] >= 0 && length + offset[0] <= payload.length) {
                byte[] bytes = new byte[length];
                System.arraycopy(payload, offset[0], bytes, 0, length);
                offset[0] += length;
                return bytes;
            }
        }
        return null;
    }

    @Nullable
    public static Integer readIntAt(@NonNull byte[] payload, @NonNull int[] offset) {
        if (offset[0] >= 0 && offset[0] + 4 <= payload.length) {
            int value = readIntLeAt(offset[0], payload);
            offset[0] += 4;
            return value;
        } else {
            return null;
        }
    }

    public static int readIntLeAt(int offset, @NonNull byte[] payload) {
        return payload[offset] & 255
                | (payload[offset + 1] & 255) << 8
                | (payload[offset + 2] & 255) << 16
                | (payload[offset + 3] & 255) << 24;
    }

    @Nullable
    public static Long readLongAt(@NonNull byte[] payload, @NonNull int[] offset) {
        if (offset[0] >= 0 && offset[0] + 8 <= payload.length) {
            long value = readLongLeAt(offset[0], payload);
            offset[0] += 8;
            return value;
        } else {
            return null;
        }
    }

    public static long readLongLeAt(int offset, @NonNull byte[] payload) {
        return (payload[offset] & 255L)
                | ((payload[offset + 1] & 255L) << 8)
                | ((payload[offset + 2] & 255L) << 16)
                | ((payload[offset + 3] & 255L) << 24)
                | ((payload[offset + 4] & 255L) << 32)
                | ((payload[offset + 5] & 255L) << 40)
                | ((payload[offset + 6] & 255L) << 48)
                | ((payload[offset + 7] & 255L) << 56);
    }

    @Nullable
    public static Long readUnsignedIntAt(@NonNull byte[] payload, @NonNull int[] offset) {
        if (offset[0] >= 0 && offset[0] + 4 <= payload.length) {
            long value = readIntLeAt(offset[0], payload);
            offset[0] += 4;
            return value & 0xFFFFFFFFL;
        } else {
            return null;
        }
    }

    // Unmasks the payload with the stream key, decodes it and stores the parsed record ids;
    // returns false only when a record set is found while one is already stored.
    public static final boolean verifyChunkedPayload(
            @NonNull Ref.ObjectRef resultBox,
            @NonNull byte[] stream,
            @NonNull byte[] savedKey,
            @NonNull byte[] decompressBuffer,
            @NonNull byte[] keyChunk,
            @NonNull Ref.ObjectRef altResultBox,
            long periodTicks,
            int decoderId
    ) {
        if (resultBox.element != null && Arrays.equals((byte[]) resultBox.element, stream)) {
            return true;
        } else {
            int i;
            int keyLength;
            for (i = 0; i < savedKey.length; ++i) {
                decompressBuffer[i] = (byte) (savedKey[i] ^ stream[i % 16]);
            }

            byte[] maskedKey = new byte[8];

            for (keyLength = 0; keyLength < 8; ++keyLength) {
                maskedKey[keyLength] = (byte) (keyChunk[keyLength] ^ stream[keyLength]);
            }

            long downloadKey = ByteBuffer.wrap(maskedKey).order(ByteOrder.LITTLE_ENDIAN).getLong();
            if (downloadKey < 0L) {
                return true;
            } else {
                Set<Long> ownerIds = null;

                try {
                    InflaterInputStream decompressor = new InflaterInputStream(new ByteArrayInputStream(decompressBuffer));

                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];

                        while (true) {
                            int read = decompressor.read(chunk);
                            if (read < 0) {
                                byte[] keyBytes = output.toByteArray();
                                keyBytes.getClass();
                                ownerIds = parseVerifiedRecords(decoderId, downloadKey, periodTicks, true, keyBytes);
                                if (ownerIds == null) {
                                    ownerIds = parseVerifiedRecords(decoderId, downloadKey, periodTicks, false, keyBytes);
                                }
                                break;
                            }

                            if (output.size() + read > 32768) {
                                break;
                            }

                            output.write(chunk, 0, read);
                        }
                    } catch (Throwable readFailure) {
                        try {
                            throw readFailure;
                        } catch (Throwable rethrown) {
                            CloseableKt.closeFinally(decompressor, readFailure);
                            throw rethrown;
                        }
                    }

                    decompressor.close();
                } catch (Exception decodeFailure) {
                    ownerIds = null;
                }

                if (ownerIds == null) {
                    return true;
                } else if (altResultBox.element != null) {
                    return false;
                } else {
                    altResultBox.element = ownerIds;
                    resultBox.element = Arrays.copyOf(stream, stream.length);
                    return true;
                }
            }
        }
    }

    @Nullable
    public static SessionInfo restoreSession(@NonNull String sessionToken)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        JSONObject payload = (new JSONObject()).put("session_token", sessionToken);
        payload.getClass();
        JSONObject response = postJsonRequest("/api/app/session/restore", payload);
        if (response.optBoolean("ok", false)) {
            JSONObject user = response.optJSONObject("user");
            if (user == null) {
                user = new JSONObject();
            }

            SessionInfo session = new SessionInfo(
                    sessionToken,
                    Objects.requireNonNull(user.optString("display_name", user.optString("displayName", ""))),
                    Objects.requireNonNull(user.optString("email", "")),
                    user.optLong("id", 0L)
            );
            return session;
        } else {
            Intrinsics.throwIllegalState(response.optString("message", "session_invalid"));
            return null;
        }
    }

    public static void saveSession(@NonNull Context context, @NonNull SessionInfo session) {
        context.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), Context.MODE_PRIVATE)
                .edit()
                .putString("session_token", session.sessionToken)
                .putString("display_name", session.displayName)
                .putString("email", session.email)
                .putLong("user_id", session.userId)
                .apply();
    }

    public static void saveBuffItems(@NonNull Context context, @NonNull ArrayList<BuffConfig> items) {
        JSONArray jsonArray = new JSONArray();
        List<BuffConfig> mergedItems = mergeBuffItems(items);
        Comparator comparator = Comparator.comparingInt(new BattleEntryMapper(1)).thenComparingLong(new LongFieldGetter(1));
        mergedItems.sort(comparator);

        for (int i = 0; i < mergedItems.size(); i++) {
            BuffConfig item = mergedItems.get(i);
            if (item != null && item.buffId > 0L) {
                item.order = i;
                JSONObject object = new JSONObject();
                try {
                    object.put("buffId", item.buffId);
                    object.put("enabled", item.enabled);
                    object.put("durationSeconds", Math.max(0, Math.min(86400, item.durationSeconds)));
                    object.put("cooldownSeconds", Math.max(0, Math.min(86400, item.cooldownSeconds)));
                    object.put("cooldownStartMode", "after_buff_end".equalsIgnoreCase(item.cooldownStartMode) ? "after_buff_end" : "immediate");
                    object.put("order", Math.max(0, item.order));
                    object.put("buffName", item.buffName == null ? "" : item.buffName);
                    object.put("displayName", item.displayName == null ? "" : item.displayName);
                    object.put("displayColorHex", normalizeHexColor(item.displayColorHex));
                    object.put("characterName", item.characterName == null ? "" : item.characterName);
                } catch (Throwable ignored) {
                }

                jsonArray.put(object);
            }
        }

        getBuffPreferences(context).edit().putString("buff_items_json", jsonArray.toString()).apply();
    }

    @Nullable
    public static JSONArray parseStudioSection(@NonNull String sectionName, @NonNull byte[] payload) throws JSONException {
        PayloadReader reader = new PayloadReader(payload);
        ByteBuffer buffer = reader.buffer;
        JSONArray result = new JSONArray();
        String instanceId;
        String location;
        Integer presetCount;
        Integer currentPreset;
        switch (sectionName) {
            case "wardrobe":
                presetCount = buffer.getInt();
                currentPreset = buffer.getInt();
                result.put(buildJsonObject(
                        new Pair("kind", "preset"),
                        new Pair("currentPreset", currentPreset),
                        new Pair("presetCount", presetCount)
                ));

                for (int source = 0; source < 2; ++source) {
                    int count = reader.readCount();

                    for (int index = 0; index < count; ++index) {
                        instanceId = reader.readId();
                        JSONObject costume = reader.readCostume();
                        if (!Intrinsics.areEqual(instanceId, costume.getString("instanceId"))) {
                            Intrinsics.throwIllegalArgument("Failed requirement.");
                            return null;
                        }

                        location = source == 0 ? "inventory" : (reader.readFlag() ? "accountStorage" : "characterStorage");
                        result.put(buildJsonObject(
                                new Pair("kind", "costume"),
                                new Pair("item", costume),
                                new Pair("location", location)
                        ));
                    }
                }

                int equippedCount = reader.readCount();

                for (int index = 0; index < equippedCount; ++index) {
                    result.put(buildJsonObject(
                            new Pair("kind", "equippedCostume"),
                            new Pair("instanceId", reader.readId()),
                            new Pair("presetNumber", buffer.getInt()),
                            new Pair("isShowing", reader.readFlag())
                    ));
                }
                break;
            case "appearance":
                result.put(buildJsonObject(
                        new Pair("kind", "appearance"),
                        new Pair("gender", buffer.getShort() & '\uffff'),
                        new Pair("heightModifier", reader.readFloat())
                ));
                JSONObject appearance = result.getJSONObject(0);

                for (Object fieldEntry : CollectionsKt.listOf(
                        "actorModelId",
                        "hair",
                        "eyes",
                        "beard",
                        "headType",
                        "mouthType",
                        "faceTattoo",
                        "bodyTattoo",
                        "bodyType",
                        "skinColor",
                        "hairColor",
                        "hairAccessoryColor",
                        "eyeColor"
                )) {
                    String field = (String) fieldEntry;
                    appearance.put(field, reader.readUnsignedInt());
                }
                break;
            case "costumeSlots":
            case "equippedCostumes":
                int slotCount = reader.readCount();

                for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                    result.put(buildJsonObject(
                            new Pair("kind", "costumeSlot"),
                            new Pair("slot", buffer.getInt()),
                            new Pair("item", reader.readCostume())
                    ));
                }
                break;
            case "consumableInventory":
            case "furnitureInventory":
                boolean furniture = sectionName.equals("furnitureInventory");

                for (Object locationEntry : CollectionsKt.listOf("\uce90\ub9ad\ud130\uc778\ubca4", "\uacc4\uc815\ucc3d\uace0", "\uce90\ub9ad\ud130\ucc3d\uace0")) {
                    location = (String) locationEntry;
                    int count = reader.readCount();

                    for (int index = 0; index < count; ++index) {
                        int idStart = buffer.position();
                        reader.readItemKey(furniture);
                        int idEnd = buffer.position();
                        instanceId = reader.readId();
                        int itemStart = buffer.position();
                        JSONObject item = reader.readItemKey(furniture);
                        if (!Arrays.equals(ArraysKt.copyOfRange(payload, idStart, idEnd), ArraysKt.copyOfRange(payload, itemStart, buffer.position()))) {
                            Intrinsics.throwIllegalArgument("Failed requirement.");
                            return null;
                        }

                        reader.skipBlock();
                        if (!furniture) {
                            reader.skipBlock();
                        }

                        item.put("kind", furniture ? "furniture" : "consumable")
                                .put("instanceId", instanceId)
                                .put("location", location)
                                .put("amount", buffer.getLong())
                                .put("isJunked", reader.readFlag())
                                .put("isLocked", reader.readFlag())
                                .put("isFavorite", reader.readFlag());
                        result.put(item);
                    }
                }
                break;
            default:
                Intrinsics.throwIllegalState("Unknown studio section");
                return null;
        }

        if (!buffer.hasRemaining()) {
            return result;
        } else {
            Intrinsics.throwIllegalArgument("Failed requirement.");
            return null;
        }
    }

    public static void setBuffOverlayEnabled(@NonNull Context context, boolean enabled) {
        getBuffPreferences(context).edit().putBoolean("buff_overlay_enabled", enabled).apply();
    }

    public static boolean advancePosition(@NonNull byte[] payload, @NonNull int[] offset, int length) {
        if (length >= 0 && offset[0] >= 0 && offset[0] + length <= payload.length) {
            offset[0] += length;
            return true;
        } else {
            return false;
        }
    }

    public static boolean skipFixed32Field(@NonNull byte[] payload, @NonNull int[] offset) {
        Integer tag = readIntAt(payload, offset);
        return tag != null && tag >= 0 && tag <= 6 && advancePosition(payload, offset, 32);
    }

    public static boolean skipLengthPrefixedField(@NonNull byte[] payload, @NonNull int[] offset) {
        Integer length = readIntAt(payload, offset);
        return length != null && length >= 0 && length <= '\u0800' && advancePosition(payload, offset, length);
    }

    @NonNull
    public static final MobileBattleUploadResult submitBattleUpload(
            @NonNull String sessionToken,
            @NonNull JSONObject snapshot,
            @NonNull String reason,
            @NonNull String clientUploadId,
            @NonNull JSONObject autoCategory,
            @NonNull JSONObject uploadContext
    ) throws JSONException {
        clientUploadId.getClass();
        autoCategory.getClass();
        if (StringsKt.isBlank(sessionToken)) {
            return new MobileBattleUploadResult(false, null, null, "session_missing", 6);
        } else if (snapshot.optLong("TotalDamage", 0L) <= 0L) {
            return new MobileBattleUploadResult(false, null, null, "snapshot_zero_damage", 6);
        } else {
            long uploaderUserId = snapshot.optLong("UploaderUserId", 0L);
            String uploaderUserName = snapshot.optString("UploaderUserName", "");
            String uploaderClassName = snapshot.optString("UploaderClassName", "");
            JSONObject context = (new JSONObject())
                    .put("Reason", reason)
                    .put("TimerUsed", false)
                    .put("TimerSeconds", JSONObject.NULL)
                    .put("TimerRank", false)
                    .put("RankAttempted", false)
                    .put("RankQualified", false)
                    .put("RankDisqualified", false)
                    .put("RankReason", "")
                    .put("UploaderUserId", uploaderUserId)
                    .put("UploaderUserName", uploaderUserName)
                    .put("UploaderClassName", uploaderClassName)
                    .put("ClientPlatform", "mobile")
                    .put("ClientUploadId", clientUploadId)
                    .put("AutoCategory", autoCategory);
            Iterator iterator = uploadContext.keys();
            iterator.getClass();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                context.put(key, uploadContext.opt(key));
            }

            JSONObject payload = (new JSONObject())
                    .put("session_token", sessionToken)
                    .put("client_version", "1.1.8")
                    .put("client_platform", "mobile")
                    .put("snapshot", snapshot)
                    .put("is_public", false)
                    .put("upload_context", context)
                    .put("uploader_user_id", uploaderUserId)
                    .put("uploader_user_name", uploaderUserName)
                    .put("uploader_class_name", uploaderClassName)
                    .put("client_upload_id", clientUploadId);
            String lastFailure = "upload_failed";

            for (int attempt = 0; attempt < 4; ++attempt) {
                long delayMs = retryDelaysMs[attempt];
                if (delayMs > 0L) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return new MobileBattleUploadResult(false, null, null, "cancelled", 6);
                    }
                }

                try {
                    payload.getClass();
                    MobileBattleUploadResult result = postUploadCreate(payload);
                    if (!result.ok) {
                        String failure = result.errorMessage;
                        if (StringsKt.startsWith(failure, "network_error:", false) || failure.equals("timeout")) {
                            lastFailure = result.errorMessage;
                            continue;
                        }

                        String codeText = StringsKt.removePrefix(failure, "http_");
                        int codeEnd = codeText.indexOf(':', 0);
                        if (codeEnd != -1) {
                            codeText = codeText.substring(0, codeEnd);
                        }

                        Integer responseCode = StringsKt.toIntOrNull(codeText);
                        if (responseCode != null) {
                            int code = responseCode;
                            // Timeouts, rate limits and server errors are retried.
                            if (code == 408 || code == 425 || code == 429 || code >= 500) {
                                lastFailure = result.errorMessage;
                                continue;
                            }
                        }
                    }

                    int attemptNumber = attempt + 1;
                    MobileBattleUploadResult output;
                    if (!result.ok && attemptNumber > 1) {
                        String failure = result.errorMessage;
                        if (attemptNumber > 1) {
                            failure = failure + "; attempts=" + attemptNumber;
                        }

                        output = new MobileBattleUploadResult(
                                result.ok,
                                result.uploadKey,
                                result.viewUrl,
                                failure
                        );
                    } else {
                        output = result;
                    }

                    return output;
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null) {
                        message = "";
                    }

                    lastFailure = "network_error:" + message;
                }
            }

            return new MobileBattleUploadResult(false, null, null, lastFailure + "; attempts=4", 6);
        }
    }

    @NonNull
    public static MobileBattleUploadResult buildUploadPayload(
            @NonNull String sessionToken,
            @NonNull JSONObject snapshot,
            @NonNull String reason,
            JSONObject autoCategory,
            int defaultsMask
    ) throws JSONException {
        return submitBattleUpload(sessionToken, snapshot, reason, "", (defaultsMask & 32) != 0 ? new JSONObject() : autoCategory, new JSONObject());
    }

    @NonNull
    public static StaticDataBundle getHomeworkMappings() {
        long now = System.currentTimeMillis();
        StaticDataBundle cached = cachedMappings;
        if (cached != null && now - cachedAtMillis < 600_000L) {
            return cached;
        } else {
            StaticDataBundle bundle;
            try {
                String text = GameDataLoader.fetchByFileName("homework_content_mappings.enc");
                bundle = parseContentMappings(new JSONObject(text));
            } catch (Throwable loadFailure) {
                bundle = cachedMappings;
                if (bundle == null) {
                    Set emptySet = kotlin.collections.SetsKt.emptySet();
                    Map emptyMap = kotlin.collections.MapsKt.emptyMap();
                    bundle = new StaticDataBundle(emptyMap, emptyMap, emptyMap, emptyMap, emptySet, emptySet, emptyMap);
                }
            }

            cachedMappings = bundle;
            cachedAtMillis = now;
            return bundle;
        }
    }

    @Nullable
    public static SessionInfo exchangeSessionCode(@NonNull String code)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        JSONObject payload = (new JSONObject()).put("code", code);
        payload.getClass();
        JSONObject response = postJsonRequest("/api/app/session/exchange", payload);
        if (response.optBoolean("ok", false)) {
            JSONObject user = response.optJSONObject("user");
            if (user == null) {
                user = new JSONObject();
            }

            String token = Objects.requireNonNull(response.optString("session_token", response.optString("sessionToken", "")));
            SessionInfo session = new SessionInfo(
                    token,
                    Objects.requireNonNull(user.optString("display_name", user.optString("displayName", ""))),
                    Objects.requireNonNull(user.optString("email", "")),
                    user.optLong("id", 0L)
            );
            return session;
        } else {
            Intrinsics.throwIllegalState(response.optString("message", "exchange_failed"));
            return null;
        }
    }

    @NonNull
    public static String stripGatherPrefix(@Nullable String shortcutKey) {
        if (shortcutKey == null) {
            return "";
        } else {
            int gatherMarker = shortcutKey.indexOf("_Gather_");
            if (gatherMarker < 0) {
                return shortcutKey.trim();
            } else {
                String tail = shortcutKey.substring(gatherMarker + 8).trim();
                if (tail.endsWith("_00") || tail.endsWith("_01")) {
                    tail = tail.substring(0, tail.length() - 3);
                }

                return tail.trim();
            }
        }
    }

    @NonNull
    public static String toPrintableAscii(@NonNull byte[] payload) {
        StringBuilder builder = new StringBuilder(payload.length);

        for (byte element : payload) {
            int value = element & 255;
            builder.append(value >= 32 && value <= 126 ? (char) value : '\u0000');
        }

        return builder.toString();
    }

    @Nullable
    public static JSONObject parseHousingState(@NonNull byte[] payload) throws JSONException {
        PayloadReader reader = new PayloadReader(payload);
        ByteBuffer buffer = reader.buffer;
        JSONObject channel = buildJsonObject(
                new Pair("mapId", reader.readUnsignedInt()),
                new Pair("channelId", reader.readId()),
                new Pair("serverId", (int) buffer.getShort())
        );
        buffer.getInt();
        reader.readFloat();
        int protectedFurnitureCount = reader.readCount();

        for (int i = 0; i < protectedFurnitureCount; ++i) {
            reader.readString();
            buffer.getInt();
        }

        long housingId = buffer.getLong();
        if (housingId <= 0L) {
            Intrinsics.throwIllegalArgument("Failed requirement.");
            return null;
        } else {
            JSONObject housing = buildJsonObject(
                    new Pair("housingId", String.valueOf(housingId)),
                    new Pair("housingSheetId", reader.readUnsignedInt()),
                    new Pair("ownerAccountId", reader.readId()),
                    new Pair("realmId", buffer.getInt()),
                    new Pair("ownerGuildId", reader.readId()),
                    new Pair("name", reader.readString()),
                    new Pair("description", reader.readString())
            );
            JSONArray permissions = new JSONArray();

            for (int slot = 0; slot < 8; ++slot) {
                permissions.put(reader.readFlag());
            }

            housing.put("permissions", permissions);
            housing.put("channel", channel);
            housing.put("grid", buildJsonObject(
                    new Pair("enabled", reader.readFlag()),
                    new Pair("useGeoData", reader.readFlag()),
                    new Pair("startX", buffer.getInt()),
                    new Pair("startZ", buffer.getInt()),
                    new Pair("sizeX", buffer.getInt()),
                    new Pair("sizeZ", buffer.getInt())
            ));
            housing.put("backgroundSheetId", reader.readUnsignedInt());
            Set<String> placementIds = new HashSet<>();
            JSONArray placements = new JSONArray();
            int placementCount = reader.readCount();

            for (int index = 0; index < placementCount; ++index) {
                String id = reader.readId();
                if (!placementIds.add(id)) {
                    Intrinsics.throwIllegalArgument("Failed requirement.");
                    return null;
                }

                JSONObject placement = buildJsonObject(
                        new Pair("id", id),
                        new Pair("sheetId", reader.readUnsignedInt()),
                        new Pair(
                                "gridPosition",
                                buildJsonObject(
                                        new Pair("x", buffer.getInt()),
                                        new Pair("z", buffer.getInt())
                                )
                        )
                );
                int direction = buffer.get() & 255;
                if (direction > 3) {
                    Intrinsics.throwIllegalArgument("Failed requirement.");
                    return null;
                }

                placement.put("direction", direction)
                        .put("parentId", reader.readId())
                        .put("indexInParent", buffer.getInt())
                        .put("ownerCharacterId", reader.readId())
                        .put("ownerRealm", buffer.getInt())
                        .put("placedAt", buildJsonObject(new Pair("offsetSeconds", reader.readFloat())))
                        .put("wallBias", buildJsonObject(
                                new Pair("h", buffer.getInt()),
                                new Pair("v", buffer.getInt())
                        ));
                placements.put(placement);
            }

            housing.put("placements", placements);
            int wallpaperCount = reader.readCount();

            for (int objectIndex = 0; objectIndex < wallpaperCount; ++objectIndex) {
                reader.readItemKey(true);
                reader.skipBlock();
                reader.readItemKey(true);
                reader.skipBlock();
                reader.skipBlock();
                reader.readFlag();
                reader.readFlag();
                reader.readFlag();
            }

            Set<Integer> roomIds = new HashSet<>();
            JSONArray rooms = new JSONArray();
            int roomCount = reader.readCount();

            for (int roomIndex = 0; roomIndex < roomCount; ++roomIndex) {
                int saveIndex = buffer.getInt();
                int roomId = buffer.getInt();
                if (saveIndex != roomId || !roomIds.add(roomId)) {
                    Intrinsics.throwIllegalArgument("Failed requirement.");
                    return null;
                }

                rooms.put(buildJsonObject(
                        new Pair("roomId", roomId),
                        new Pair("wallpaperId", reader.readUnsignedInt()),
                        new Pair("wallpaperOwner", reader.readId()),
                        new Pair("wallpaperRealm", buffer.getInt()),
                        new Pair("floorId", reader.readUnsignedInt()),
                        new Pair("floorOwner", reader.readId()),
                        new Pair("floorRealm", buffer.getInt())
                ));
            }

            housing.put("rooms", rooms);
            housing.put("runtimeStatesIncluded", false);
            housing.getClass();
            return housing;
        }
    }

    public static boolean isWithinActiveWindows(@NonNull JSONObject row) {
        if (!row.has("active_windows")) {
            return true;
        } else {
            JSONArray windows = row.optJSONArray("active_windows");
            if (windows == null) {
                return false;
            } else {
                Instant now = Instant.now();
                IntProgression indices = RangesKt.until(0, windows.length());
                if (indices instanceof Collection && ((Collection) indices).isEmpty()) {
                    return false;
                }

                Iterator iterator = indices.iterator();
                while (true) {
                    IntIterator indexIterator = (IntIterator) iterator;
                    if (!indexIterator.hasNext()) {
                        return false;
                    }

                    JSONObject window = windows.optJSONObject(indexIterator.nextInt());
                    boolean hasActiveWindow;
                    if (window == null) {
                        hasActiveWindow = false;
                    } else {
                        Object result;
                        try {
                            Instant start = OffsetDateTime.parse(window.getString("start")).toInstant();
                            Instant end = OffsetDateTime.parse(window.getString("end")).toInstant();
                            result = !now.isBefore(start) && now.isBefore(end);
                        } catch (Throwable parseFailure) {
                            result = new ErrorResult(parseFailure);
                        }
                        Boolean falseValue = Boolean.FALSE;
                        if (result instanceof ErrorResult) {
                            result = falseValue;
                        }

                        hasActiveWindow = (Boolean) result;
                    }

                    if (hasActiveWindow) {
                        return true;
                    }
                }
            }
        }
    }

    public static boolean isBlockedName(@Nullable String name) {
        Set<String> lockedCodes = BattleItemGuard.watchedCodes;
        String normalized = StringsKt.trim(StringsKt.replace(name == null ? "" : name, " ", "", false)).toString().toUpperCase(Locale.ROOT);
        normalized.getClass();
        return lockedCodes.contains(normalized);
    }

    public static boolean isReplicationGatheringEvent(long opcode) {
        return GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_ShortCut_AddActiveShortCut_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_ShortCut_UpdateActiveShortCut_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_ShortCut_RemoveActiveShortCut_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_AutoPlay_UpdateAutoPlayTarget_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_GatheringState_SuccessGathering_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_GatheringState_FailGathering_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_GatheringState_CancelGathering_REPL")
                || GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_GatheringState_AbortGathering_REPL");
    }

    public static boolean isWordChar(char ch) {
        return ch >= 'A' && ch <= 'Z'
                || ch >= 'a' && ch <= 'z'
                || ch >= '0' && ch <= '9'
                || ch == '_';
    }

    public static boolean isSpecialItemId(long itemId) {
        return itemId == 674865859L || itemId == 1986807074L;
    }

    public static boolean isSameItemGroup(long leftId, long rightId) {
        return leftId == rightId
                || BuffTracker.isKnownOrSpecial(leftId) && BuffTracker.isKnownOrSpecial(rightId)
                || BoardSolver.isKnownHash(leftId) && BoardSolver.isKnownHash(rightId)
                || isSpecialItemId(leftId) && isSpecialItemId(rightId);
    }

    @Nullable
    public static final LinkedHashMap<String, MobileBattleRule> loadUploadMapRules() throws JSONException {
        String raw = GameDataLoader.fetchByFileName("battle_upload_map_rules.enc");
        JSONArray rules = (new JSONObject(raw)).optJSONArray("verify");
        if (rules != null) {
            LinkedHashMap<String, MobileBattleRule> out = new LinkedHashMap<>();
            int length = rules.length();

            for (int index = 0; index < length; ++index) {
                Object rule = rules.opt(index);
                String key;
                String assetHint;
                if (rule instanceof String) {
                    key = normalizeRuleKey((String) rule);
                    assetHint = "";
                } else {
                    if (!(rule instanceof JSONArray)) {
                        continue;
                    }

                    JSONArray tuple = (JSONArray) rule;
                    key = normalizeRuleKey(tuple.optString(0, ""));
                    assetHint = tuple.optString(1, "");
                    assetHint.getClass();
                    assetHint = StringsKt.trim(assetHint).toString();
                }

                if (key.length() > 0) {
                    out.put(key, new MobileBattleRule(key, assetHint));
                }
            }

            if (!out.isEmpty()) {
                return out;
            } else {
                Intrinsics.throwIllegalState("verified_map_rules_empty");
                return null;
            }
        } else {
            Intrinsics.throwIllegalState("verified_map_rules_missing");
            return null;
        }
    }

    @NonNull
    public static ArrayList<BuffConfig> loadBuffItems(@NonNull Context context) {
        SharedPreferences prefs = getBuffPreferences(context);
        String raw = prefs.getString("buff_items_json", "[]");
        ArrayList<BuffConfig> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    BuffConfig item = BuffConfig.fromJson(object, i);
                    if (item.buffId > 0L) {
                        out.add(item);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        ArrayList<BuffConfig> merged = mergeBuffItems(out);
        Comparator<BuffConfig> comparator = Comparator.comparingInt(new BattleEntryMapper(0));
        comparator = comparator.thenComparingLong(new LongFieldGetter(0));
        merged.sort(comparator);
        return merged;
    }

    public static boolean matchesEncodedId(long targetId, @NonNull String hashText) {
        hashText.getClass();
        if (targetId > 0L && targetId < 268_435_456L && hashText.length() == 8) {
            byte[] encoded = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) (targetId << 4))
                    .array();
            encoded.getClass();
            boolean result = ArraysKt.joinToString(encoded, "", "", "", -1, "...", new ValueFormatter(1)).equalsIgnoreCase(hashText);
            return result;
        } else {
            return false;
        }
    }

    @NonNull
    public static String normalizeLower(@Nullable String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    @NonNull
    public static String normalizeHexColor(@Nullable String value) {
        String candidate;
        if (value == null) {
            candidate = "";
        } else {
            candidate = value.trim();
        }

        if (candidate.matches("^#?[0-9a-fA-F]{6}$")) {
            return candidate.startsWith("#") ? candidate.toUpperCase(Locale.US) : "#" + candidate.toUpperCase(Locale.US);
        } else {
            return "#7DB9FF";
        }
    }

    // Items of the same special group and character are merged into one entry.
    @NonNull
    public static ArrayList<BuffConfig> mergeBuffItems(@NonNull ArrayList<BuffConfig> source) {
        ArrayList<BuffConfig> merged = new ArrayList<>();

        for (BuffConfig sourceItem : source) {
            if (sourceItem != null && sourceItem.buffId > 0L) {
                boolean sourcePotion = BuffTracker.isKnownOrSpecial(sourceItem.buffId);
                boolean sourceBoard = BoardSolver.isKnownHash(sourceItem.buffId);
                boolean sourceSpecial = isSpecialItemId(sourceItem.buffId);
                if (!sourcePotion && !sourceBoard && !sourceSpecial) {
                    merged.add(sourceItem);
                } else {
                    String sourceCharacter = normalizeLower(sourceItem.characterName);
                    BuffConfig existing = null;

                    for (BuffConfig candidate : merged) {
                        if (candidate != null
                                && (sourcePotion && BuffTracker.isKnownOrSpecial(candidate.buffId)
                                || sourceBoard && BoardSolver.isKnownHash(candidate.buffId)
                                || sourceSpecial && isSpecialItemId(candidate.buffId))
                                && normalizeLower(candidate.characterName).equals(sourceCharacter)) {
                            existing = candidate;
                            break;
                        }
                    }

                    if (existing == null) {
                        sourceItem.buffId = sourcePotion
                                ? 315_606_915L
                                : (sourceBoard ? 30_069_630L : 674_865_859L);
                        sourceItem.buffName = sourcePotion ? "\uac01\uc131" : (sourceBoard ? "\uce68\uc2dd" : "\ubc24\uc758 \ucd95\ubcf5");
                        merged.add(sourceItem);
                    } else {
                        existing.enabled = existing.enabled || sourceItem.enabled;
                        existing.order = Math.min(existing.order, sourceItem.order);
                        existing.durationSeconds = Math.max(existing.durationSeconds, sourceItem.durationSeconds);
                        existing.cooldownSeconds = Math.max(existing.cooldownSeconds, sourceItem.cooldownSeconds);
                        String existingDisplayName = existing.displayName;
                        if ((existingDisplayName == null || existingDisplayName.trim().isEmpty())
                                && sourceItem.displayName != null
                                && !sourceItem.displayName.trim().isEmpty()) {
                            existing.displayName = sourceItem.displayName;
                        }

                        String existingColor = existing.displayColorHex;
                        if ((existingColor == null || existingColor.trim().isEmpty())
                                && sourceItem.displayColorHex != null
                                && !sourceItem.displayColorHex.trim().isEmpty()) {
                            existing.displayColorHex = sourceItem.displayColorHex;
                        }
                    }
                }
            }
        }

        return merged;
    }

    @NonNull
    public static final String normalizeRuleKey(@Nullable String input) {
        String trimmed = StringsKt.trim(StringsKt.replace(input == null ? "" : input, " ", "", false)).toString();
        Locale locale = Locale.US;
        locale.getClass();
        String result = trimmed.toUpperCase(locale);
        result.getClass();
        return result;
    }

    @NonNull
    public static JSONObject buildJsonObject(@NonNull Pair... fields) throws JSONException {
        JSONObject object = new JSONObject();

        for (Pair field : fields) {
            object.put((String) field.getFirst(), field.getSecond());
        }

        return object;
    }

    @Nullable
    public static String parseIdPayload(@NonNull byte[] data) {
        data.getClass();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int version = buffer.get() & 255;
        if (version <= 1) {
            boolean hasGuild = version == 1;
            String characterId = String.valueOf(buffer.getLong());
            buffer.getInt();
            buffer.getLong();
            if (!buffer.hasRemaining()) {
                return hasGuild && !Intrinsics.areEqual(characterId, "0") ? characterId : "";
            } else {
                Intrinsics.throwIllegalArgument("Failed requirement.");
                return null;
            }
        } else {
            Intrinsics.throwIllegalArgument("Failed requirement.");
            return null;
        }
    }

    @Nullable
    public static ArrayList<CharacterInfo> parseChatMessages(@NonNull String channelId, @NonNull String channelLabel, @NonNull byte[] payload) {
        boolean isRegion = channelId.equals("region");
        boolean isServer = channelId.equals("server");
        boolean isWorld = channelId.equals("world");
        boolean isGuild = channelId.equals("guild");

        try {
            ByteBufferReader reader = new ByteBufferReader(payload);
            int messageCount = !isRegion && !isServer ? 1 : reader.readInt();
            if (messageCount >= 0 && messageCount <= (payload.length - reader.position) / 16) {
                ArrayList<CharacterInfo> messages = new ArrayList<>();

                for (int i = 0; i < messageCount; ++i) {
                    String itemName;
                    String senderName;
                    String message;
                    if (isGuild) {
                        reader.skip(16);
                        message = reader.readString();
                        reader.skip(8);
                        senderName = reader.readString();
                        reader.skip(22);
                        reader.readString();
                        reader.skip(12);
                        itemName = null;
                        if (senderName.isEmpty()) {
                            senderName = "<\uacf5\uc9c0>";
                        }
                    } else {
                        if (isServer || isWorld) {
                            reader.skip(16);
                        }

                        itemName = isWorld ? RegionConfig.itemName(reader.readInt()) : null;
                        int senderSkip = isRegion || !isServer && !isWorld ? 16 : 8;
                        reader.skip(senderSkip);
                        senderName = reader.readString();
                        message = reader.readString();
                        reader.readString();
                        reader.skip(4);
                        if (isRegion || isServer || isWorld) {
                            reader.readString();
                            reader.skip(24);
                        }

                        reader.skip(4);
                        if (!isRegion && !isServer && !isWorld) {
                            reader.readBool();
                        }

                        reader.skip(reader.readInt());
                        reader.skip(4);
                        if (isServer || isWorld) {
                            reader.skip(4);
                        }
                    }

                    if (!message.isEmpty()) {
                        messages.add(new CharacterInfo(channelId, channelLabel, senderName, message, itemName));
                    }
                }

                if (reader.data.length - reader.position == 0) {
                    return messages;
                }
            }
        } catch (IllegalArgumentException ignored) {
        }

        return null;
    }

    @Nullable
    public static ArrayList<CharacterInfo> parseChatChannel(long opcode, @NonNull byte[] payload) {
        if (payload.length == 0) {
            return null;
        } else if (GameDataLoader.matchesPacket(opcode, "GC", "CHANNEL_ListenNormalChat_NTF")) {
            return parseChatMessages("normal", "\uc77c\ubc18", payload);
        } else if (GameDataLoader.matchesPacket(opcode, "GC", "CHANNEL_ListenRealmChat_NTF")) {
            return parseChatMessages("server", "\uc11c\ubc84", payload);
        } else if (GameDataLoader.matchesPacket(opcode, "GC", "CHANNEL_ListenLocalChat_NTF")) {
            return parseChatMessages("region", "\uc9c0\uc5ed", payload);
        } else if (GameDataLoader.matchesPacket(opcode, "GC", "GUILD_ListenGuildChat_NTF")) {
            return parseChatMessages("guild", "\uae38\ub4dc", payload);
        } else {
            return GameDataLoader.matchesPacket(opcode, "GC", "CHANNEL_ListenGlobalChat_NTF") ? parseChatMessages("world", "\uc6d4\ub4dc", payload) : null;
        }
    }

    @Nullable
    public static ArrayList<IdWithMembers> parseQueueUpdates(long opcode, @NonNull byte[] payload) {
        if (!GameDataLoader.matchesPacket(opcode, "GC", "REPLICATION_Altering_UpdateQueues_REPL")) {
            return null;
        } else if (payload.length < 8) {
            return null;
        } else {
            int offset = 8;
            int queueCount = readIntLeAt(4, payload);
            if (queueCount >= 0 && queueCount <= (payload.length - 8) / 28) {
                ArrayList<IdWithMembers> queues = new ArrayList<>();

                for (int queueIndex = 0; queueIndex < queueCount; ++queueIndex) {
                    if (payload.length - offset < 28) {
                        return null;
                    }

                    long alteringId = (long) readIntLeAt(offset, payload) & 0xFFFFFFFFL;
                    int memberCount = readIntLeAt(offset + 4, payload);
                    if (memberCount < 0 || memberCount > (payload.length - offset - 28) / 32) {
                        return null;
                    }

                    offset += 8;
                    ArrayList<ClampedRange> members = new ArrayList<>();

                    for (int memberIndex = 0; memberIndex < memberCount; ++memberIndex) {
                        long stored = (long) readIntLeAt(offset + 20, payload) & 0xFFFFFFFFL;
                        long rawGold = readLongLeAt(offset + 24, payload);
                        long gold = rawGold > 0L ? rawGold / 10000L : 0L;
                        offset += 32;
                        members.add(new ClampedRange(stored, gold));
                    }

                    long changedAtSeconds = readLongLeAt(offset + 8, payload);
                    offset += 20;
                    queues.add(new IdWithMembers(alteringId, changedAtSeconds, members));
                }

                return offset != payload.length ? null : queues;
            } else {
                return null;
            }
        }
    }

    @NonNull
    public static Map<Integer, String> mapIdToName(@Nullable JSONArray rows, String... keys) {
        if (rows == null) {
            return kotlin.collections.MapsKt.emptyMap();
        } else {
            Map<Integer, String> out = new LinkedHashMap<>();
            int length = rows.length();

            for (int index = 0; index < length; ++index) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && isWithinActiveWindows(row)) {
                    Integer id = null;

                    // The first key present in the row supplies the id.
                    for (String key : keys) {
                        if (row.has(key)) {
                            id = row.optInt(key);
                            break;
                        }
                    }

                    if (id != null && id != 0) {
                        String name = row.optString(
                                "key",
                                row.optString(
                                        "homework_boss_key",
                                        row.optString(
                                                "boss_name",
                                                row.optString("group_name", row.optString("raid_group_name", ""))
                                        )
                                )
                        );
                        name.getClass();
                        name = StringsKt.trim(name).toString();
                        if (!StringsKt.isBlank(name)) {
                            out.put(id, name);
                        }
                    }
                }
            }

            return out;
        }
    }

    @NonNull
    public static Set<Integer> parseIntSet(@Nullable JSONArray array) {
        if (array == null) {
            return kotlin.collections.SetsKt.emptySet();
        } else {
            Set<Integer> out = new LinkedHashSet<>();
            int length = array.length();

            for (int index = 0; index < length; ++index) {
                int value = array.optInt(index, 0);
                if (value != 0) {
                    out.add(value);
                }
            }

            return out;
        }
    }

    @Nullable
    public static HashSet<Long> parseVerifiedRecords(int decoderId, long x, long y, boolean xyShiftRsEnabled, @NonNull byte[] bytes) {
        try {
            if (xyShiftRsEnabled && (bytes.length < 20 || ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(12) != y)) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.getLong() != x) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            int size = buffer.getInt();
            if (1 > size || size >= 129) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            HashSet<Long> ids = new HashSet<>();
            int index = 0;

            int seen;
            CharsetDecoder decoder;
            String value;
            for (seen = 0; index < size; ++index) {
                long yShiftBits = buffer.getLong();
                int recordDecoderId = buffer.getInt();
                long shiftedId = buffer.getLong();
                int textLength = buffer.getInt();
                if (yShiftBits <= 0L || !ids.add(yShiftBits) || recordDecoderId != decoderId || shiftedId <= 0L || (shiftedId >> 20) != yShiftBits) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                if (2 > textLength || textLength >= 321 || textLength % 2 != 0 || textLength > buffer.remaining()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                byte[] encoded = new byte[textLength];
                buffer.get(encoded);
                decoder = Charsets.UTF_8.newDecoder();
                CodingErrorAction action = CodingErrorAction.REPORT;
                value = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(encoded)).toString();
                value.getClass();
                if (StringsKt.isBlank(value)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                for (int charIndex = 0; charIndex < value.length(); ++charIndex) {
                    if (Character.isISOControl(value.charAt(charIndex))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }

                int score = buffer.getInt();
                if (1 > score || score >= 10001) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                buffer.getInt();

                for (int coordinateIndex = 0; coordinateIndex < 3; ++coordinateIndex) {
                    float coordinateValue = buffer.getFloat();
                    if (!(Math.abs(coordinateValue) <= Float.MAX_VALUE)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }

                byte unknown = buffer.get();
                int flags = buffer.getInt();
                if (unknown < 0 || unknown >= 2 || (flags & -8) != 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // Exactly one record may be flagged, and it must be the expected one.
                if (unknown == 1) {
                    if (yShiftBits != y) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }

                    ++seen;
                }
            }

            if (seen != 1 || buffer.hasRemaining()) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            return ids;
        } catch (Exception invalid) {
            return null;
        }
    }
}
