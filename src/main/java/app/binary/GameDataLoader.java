/*
 * Static holder of the game's protocol and name tables. MainActivityTask mode 1 reads each table
 * through readEncrypted and decryptText, parses it with the methods here and publishes the results
 * into the fields below in one block under lock, or puts the defaults back in the same way. The
 * lookups read the published fields under the same lock.
 *
 * The tables are encrypted assets whose key (KeyDeriver's password and the salt) is not part of
 * this project, so decryptText decodes nothing and throws, and the loader's callers take their own
 * failure paths. The parsers read the decoded JSON text in these layouts:
 *
 * - packet_type_config.enc:
 *   {"schema_version": 3,
 *    "frames": {"default": {"start": "A44E00000000000000", "end": "5C4F00000000000000"}},
 *    "packets": {"CHANNEL_ShowDamageFloater_NTF": {"id": 123, "direction": "GC"},
 *                "CHANNEL_MyCharacterPersonalData_NTF": {"id": 456, "direction": "GC", "frame": "unframed"}}}
 *   A packet's "frame" is "unframed" or the name of a "frames" entry, and "default" when absent.
 * - map_code_names.enc: {"MAPCODE": "map name", ...}
 * - job_code_names.enc: {"JOBCODE": "job name", ...}
 * - dps_skill_names.enc, dps_buff_names.enc, notice_monster_names.enc: {"<numeric id>": "name", ...}
 * - item_lookup_catalog.enc: {"names_by_id": {"1001": "item name"}, "ids_by_name": {"item name": 1001},
 *   "aliases": {"alias": 1001}, "categories": {"1001": "category"}, "grades": {"1001": "grade"},
 *   "search_index": {"term": 1001}}
 * - barter_exchange_catalog.enc: {"key": <any JSON value>, ...}
 */
package app.binary;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class GameDataLoader {
    /** Guards every published field below; MainActivityTask writes them all in one block. */
    public static final Object lock = new Object();
    /** True after a successful load, false at start and after a reset. */
    public static boolean loaded;
    /**
     * The application context the tables are read through. The app sets it when it starts
     * (MainActivity and CaptureService), before it reads any table.
     */
    public static Context appContext;
    /**
     * The salt KeyDeriver uses. Like the password, it belongs to the tables' key, which is not part
     * of this project, so it is empty here.
     */
    public static final byte[] encodedSalt = new byte[0];

    /** The bytes that open a framed packet. */
    public static byte[] frameStart = parseHex("A44E00000000000000");
    /** The bytes that close a framed packet. */
    public static byte[] frameEnd = parseHex("5C4F00000000000000");

    /** Resolved packet ids; -1 while nothing is loaded. */
    public static long damageFloaterId = -1L;
    public static long enteringChannelId = -1L;
    public static long appearingCharacterId = -1L;
    public static long personalDataId = -1L;
    public static long hitPresentationId = -1L;
    public static long skillActionId = -1L;
    public static long appearingAutomatonId = -1L;
    public static long buffAddId = -1L;
    public static long buffExpireId = -1L;
    public static long buffRefreshId = -1L;

    /** Packet id (Long) by packet name, in table order. */
    public static Map packetIds = MapsKt.emptyMap();
    /** Every packet id of the table, once each. */
    public static Collection allPacketIds = SetsKt.emptySet();
    /** The ids collectIdSet gives: the server-to-client packets. */
    public static Set packetIdSet = SetsKt.emptySet();

    /** Map name by map code. */
    public static Map mapNames = MapsKt.emptyMap();
    /** Map code by map name. */
    public static Map mapNameLookup = MapsKt.emptyMap();
    /** Monster name by Long monster id. */
    public static Map monsterNames = MapsKt.emptyMap();
    /** Skill name by Long skill id. */
    public static Map skillNames = MapsKt.emptyMap();
    /** Buff name by Long buff id. */
    public static Map buffNames = MapsKt.emptyMap();
    /** Job name by job code. */
    public static Map jobNames = MapsKt.emptyMap();
    /** The item catalog's maps; see ItemCatalog. itemNamesById is keyed by Integer item id. */
    public static Map itemNamesById = MapsKt.emptyMap();
    public static Map itemIdsByName = MapsKt.emptyMap();
    public static Map itemAliases = MapsKt.emptyMap();
    public static Map itemCategories = MapsKt.emptyMap();
    public static Map itemGrades = MapsKt.emptyMap();
    public static Map itemSearchIndex = MapsKt.emptyMap();
    /** Barter exchange entries by key, values as the table gives them. */
    public static Map barterCatalog = MapsKt.emptyMap();

    /**
     * Reads the named table's bytes from the app's assets through appContext. A missing file
     * throws, as every table does here, since none ships.
     */
    public static byte[] readEncrypted(String fileName) {
        try (InputStream input = appContext.getAssets().open(fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Would decode a table read by readEncrypted into its JSON text. The tables' key is not part of
     * this project, so this decodes nothing and always throws.
     */
    public static String decryptText(byte[] encrypted) {
        throw new UnsupportedOperationException("the key of the encrypted tables is not part of this project");
    }

    /** Reads and decodes the named table in one call. */
    public static String fetchByFileName(String fileName) {
        return decryptText(readEncrypted(fileName));
    }

    /**
     * Reads the "packets" object of the packet config into definitions keyed by packet name, in
     * table order. Each entry needs an "id"; "direction" defaults to "" and "frame" to "default".
     */
    public static LinkedHashMap<String, PacketDefinition> parsePacketDefinitions(JSONObject config) throws JSONException {
        JSONObject packets = config.getJSONObject("packets");
        LinkedHashMap<String, PacketDefinition> definitions = new LinkedHashMap<>();
        Iterator<String> names = packets.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject packet = packets.getJSONObject(name);
            definitions.put(name, new PacketDefinition(packet.getLong("id"), packet.optString("direction", ""),
                    packet.optString("frame", "default")));
        }
        return definitions;
    }

    /**
     * Returns the id of the named packet. Throws when the name is not in the table, or when
     * frameType is given and the packet's frame type differs from it; a null frameType accepts any.
     */
    public static long resolvePacketId(LinkedHashMap<String, PacketDefinition> packets, String name, String frameType) {
        PacketDefinition definition = packets.get(name);
        if (definition == null) {
            throw new IllegalStateException("packet missing: " + name);
        }
        if (frameType != null && !frameType.equals(definition.frameType)) {
            throw new IllegalStateException("packet " + name + " must be " + frameType + ", is " + definition.frameType);
        }
        return definition.id;
    }

    /**
     * Collects the positive ids of the server-to-client ("GC") packets, once each, in table order;
     * matchesPacket tells the two directions apart by this set.
     */
    public static LinkedHashSet<Long> collectIdSet(LinkedHashMap<String, PacketDefinition> packets) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (PacketDefinition definition : packets.values()) {
            if (definition.id > 0L && "GC".equals(definition.direction)) {
                ids.add(definition.id);
            }
        }
        return ids;
    }

    /**
     * Turns a string of hex digit pairs into bytes, e.g. "A44E" into {0xA4, 0x4E}. Text that is
     * empty, of odd length or not hex gives an empty array, which callers take as invalid.
     */
    public static byte[] parseHex(String hex) {
        if (hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /** Parses map_code_names: map name by map code. */
    public static Map parseMapNames(String text) throws JSONException {
        return readTable(new JSONObject(text));
    }

    /** Parses map_code_names the other way round: map code by map name. */
    public static Map parseMapNameLookup(String text) throws JSONException {
        JSONObject table = new JSONObject(text);
        LinkedHashMap<String, String> codes = new LinkedHashMap<>();
        Iterator<String> keys = table.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            codes.put(table.getString(code), code);
        }
        return codes;
    }

    /** Parses dps_skill_names: skill name by Long skill id. */
    public static Map parseSkillNames(String text) throws JSONException {
        return readIdTable(new JSONObject(text), false);
    }

    /** Parses dps_buff_names: buff name by Long buff id. */
    public static Map parseBuffNames(String text) throws JSONException {
        return readIdTable(new JSONObject(text), false);
    }

    /** Parses job_code_names: job name by job code. */
    public static Map parseJobNames(String text) throws JSONException {
        return readTable(new JSONObject(text));
    }

    /** Parses notice_monster_names: monster name by Long monster id. */
    public static Map parseMonsterNames(String text) throws JSONException {
        return readIdTable(new JSONObject(text), false);
    }

    /** Parses barter_exchange_catalog: each entry by its key, values as the JSON gives them. */
    public static Map parseBarterCatalog(String text) throws JSONException {
        return readTable(new JSONObject(text));
    }

    /**
     * Parses item_lookup_catalog into its six maps; names_by_id, categories and grades are keyed
     * by Integer item id, the others by their text keys.
     */
    public static ItemCatalog parseItemCatalog(String text) throws JSONException {
        JSONObject catalog = new JSONObject(text);
        return new ItemCatalog(readIdTable(catalog.getJSONObject("names_by_id"), true),
                readTable(catalog.getJSONObject("ids_by_name")),
                readTable(catalog.getJSONObject("aliases")),
                readIdTable(catalog.getJSONObject("categories"), true),
                readIdTable(catalog.getJSONObject("grades"), true),
                readTable(catalog.getJSONObject("search_index")));
    }

    /**
     * True when id is the published id of the named packet. direction is the side the caller
     * expects of that packet ("GC" server to client, "CG" client to server), checked against the
     * published set of server-to-client ids. False while nothing is loaded.
     */
    public static boolean matchesPacket(long id, String direction, String name) {
        synchronized (lock) {
            Long known = (Long) packetIds.get(name);
            return known != null && known == id && "GC".equals(direction) == packetIdSet.contains(id);
        }
    }

    /** The map name published for a map code, or null when there is none. */
    public static String getItemName(String code) {
        synchronized (lock) {
            return (String) mapNames.get(code);
        }
    }

    // Copies a JSON object into a map in key order, the values as the JSON gives them.
    private static LinkedHashMap<String, Object> readTable(JSONObject table) throws JSONException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = table.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, table.get(key));
        }
        return map;
    }

    // The same for a table keyed by numeric ids: the keys become Integer, or Long when intKeys is
    // false.
    private static LinkedHashMap<Number, Object> readIdTable(JSONObject table, boolean intKeys) throws JSONException {
        LinkedHashMap<Number, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = table.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(intKeys ? (Number) Integer.valueOf(key) : (Number) Long.valueOf(key), table.get(key));
        }
        return map;
    }
}
