/*
 * Test fixture for the jobs behind the table load. The encrypted tables cannot be read here, so
 * table() builds the packet table JSON that GameDataLoader's header describes, holding every
 * packet MainActivityTask mode 1 resolves, and publish() loads it through GameDataLoader's parsers
 * and publishes the result under GameDataLoader.lock in mode 1's own sequence. A refused table
 * throws mode 1's message after reset() has put the defaults back, as mode 1's failure branch does.
 */
package app.binary;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class Tables {
    /** The 22 packets mode 1 resolves, in its order; the default table gives NAMES[i] id 101 + i. */
    public static final String[] NAMES = {
        "CHANNEL_ShowDamageFloater_NTF", "CHANNEL_EnteringChannel_NTF", "CHANNEL_AppearingCharacter_NTF",
        "CHANNEL_MyCharacterPersonalData_NTF", "CHANNEL_HitPresentation_NTF",
        "REPLICATION_ActorAction_SetAction_Skill_REPL", "REPLICATION_ActorAction_SetAction_REPL",
        "CHANNEL_DisappearingChannelObject_NTF", "CHANNEL_AppearingAutomaton_NTF", "CHANNEL_AppearingNPC_NTF",
        "REPLICATION_ActorStatus_SetHealth_REPL", "REPLICATION_ActorStatus_SetHealth2_REPL",
        "REPLICATION_ActorStatus_SetHealth3_REPL", "REPLICATION_ActorStatus_SetHealth4_REPL",
        "REPLICATION_ActorStatus_SetHealth5_REPL", "REPLICATION_ActorStatus_SetHealth6_REPL",
        "REPLICATION_ActorBreak_BreakOccurred_REPL", "REPLICATION_ActorBreak_BreakEnded_REPL",
        "REPLICATION_ActorStatus_SetBreakPoint_REPL", "REPLICATION_ActorBuff_Add_REPL",
        "REPLICATION_ActorBuff_Expire_REPL", "REPLICATION_ActorBuff_Refresh_REPL",
    };
    public static final long DAMAGE_FLOATER = 101L;
    public static final long ENTERING_CHANNEL = 102L;
    public static final long APPEARING_CHARACTER = 103L;
    /** The one packet mode 1 requires to be "unframed". */
    public static final long PERSONAL_DATA = 104L;
    public static final long HIT_PRESENTATION = 105L;
    public static final long SKILL_ACTION = 106L;
    public static final long APPEARING_AUTOMATON = 109L;
    public static final long BUFF_ADD = 120L;
    public static final long BUFF_EXPIRE = 121L;
    public static final long BUFF_REFRESH = 122L;
    /** A client-to-server ("CG") packet the default table adds to the 22. */
    public static final String MOVE = "CHANNEL_BeginManualMove_NTF";
    public static final long MOVE_ID = 201L;

    private Tables() {
    }

    /** The default table's id of one of NAMES. */
    public static long id(String name) {
        return 101L + Arrays.asList(NAMES).indexOf(name);
    }

    /** A fresh default packet table: NAMES as "GC" packets, MOVE as "CG", the default frames. */
    public static JSONObject table() throws JSONException {
        JSONObject packets = new JSONObject();
        for (String name : NAMES) {
            JSONObject packet = new JSONObject().put("id", id(name)).put("direction", "GC");
            packets.put(name, id(name) == PERSONAL_DATA ? packet.put("frame", "unframed") : packet);
        }
        packets.put(MOVE, new JSONObject().put("id", MOVE_ID).put("direction", "CG"));
        JSONObject frame = new JSONObject().put("start", "A44E00000000000000").put("end", "5C4F00000000000000");
        return new JSONObject().put("schema_version", 3).put("frames", new JSONObject().put("default", frame))
                .put("packets", packets);
    }

    /** Publishes the packet table with every name table missing, as the load here finds them. */
    public static void publish(JSONObject table) throws JSONException {
        publish(table, Collections.emptyMap());
    }

    /**
     * Publishes the packet table and the name tables given as JSON text by file name
     * ("map_code_names.enc", ...); a missing or broken name table publishes empty, as in mode 1.
     */
    public static void publish(JSONObject table, Map<String, String> files) throws JSONException {
        try {
            JSONObject defaultFrame = table.getJSONObject("frames").getJSONObject("default");
            String frameStart = defaultFrame.optString("start", "").trim();
            String frameEnd = defaultFrame.optString("end", "").trim();
            LinkedHashMap<String, PacketDefinition> packets = GameDataLoader.parsePacketDefinitions(table);
            long[] ids = new long[NAMES.length];
            for (int i = 0; i < NAMES.length; i++) {
                ids[i] = GameDataLoader.resolvePacketId(packets, NAMES[i], i == 3 ? "unframed" : null);
            }
            Map<String, Long> packetIds = new LinkedHashMap<>();
            Collection<Long> allPacketIds = new LinkedHashSet<>();
            for (Map.Entry<String, PacketDefinition> entry : packets.entrySet()) {
                packetIds.put(entry.getKey(), entry.getValue().id);
                allPacketIds.add(entry.getValue().id);
            }
            LinkedHashSet<Long> packetIdSet = GameDataLoader.collectIdSet(packets);
            byte[] startSignature = GameDataLoader.parseHex(frameStart);
            byte[] endSignature = GameDataLoader.parseHex(frameEnd);
            String mapText = files.get("map_code_names.enc");
            Map mapNames = parsed(mapText, GameDataLoader::parseMapNames);
            Map mapNameLookup = parsed(mapText, GameDataLoader::parseMapNameLookup);
            Map skillNames = parsed(files.get("dps_skill_names.enc"), GameDataLoader::parseSkillNames);
            Map buffNames = parsed(files.get("dps_buff_names.enc"), GameDataLoader::parseBuffNames);
            Map jobNames = parsed(files.get("job_code_names.enc"), GameDataLoader::parseJobNames);
            Map monsterNames = parsed(files.get("notice_monster_names.enc"), GameDataLoader::parseMonsterNames);
            Map barterCatalog = parsed(files.get("barter_exchange_catalog.enc"), GameDataLoader::parseBarterCatalog);
            ItemCatalog itemCatalog;
            try {
                itemCatalog = GameDataLoader.parseItemCatalog(files.get("item_lookup_catalog.enc"));
            } catch (Throwable ignored) {
                Map empty = MapsKt.emptyMap();
                itemCatalog = new ItemCatalog(empty, empty, empty, empty, empty, empty);
            }
            synchronized (GameDataLoader.lock) {
                GameDataLoader.frameStart = startSignature;
                GameDataLoader.frameEnd = endSignature;
                GameDataLoader.damageFloaterId = ids[0];
                GameDataLoader.enteringChannelId = ids[1];
                GameDataLoader.appearingCharacterId = ids[2];
                GameDataLoader.personalDataId = ids[3];
                GameDataLoader.hitPresentationId = ids[4];
                GameDataLoader.skillActionId = ids[5];
                GameDataLoader.appearingAutomatonId = ids[8];
                GameDataLoader.buffAddId = ids[19];
                GameDataLoader.buffExpireId = ids[20];
                GameDataLoader.buffRefreshId = ids[21];
                GameDataLoader.packetIds = packetIds;
                GameDataLoader.allPacketIds = allPacketIds;
                GameDataLoader.packetIdSet = packetIdSet;
                GameDataLoader.mapNames = mapNames;
                GameDataLoader.mapNameLookup = mapNameLookup;
                GameDataLoader.monsterNames = monsterNames;
                GameDataLoader.skillNames = skillNames;
                GameDataLoader.buffNames = buffNames;
                GameDataLoader.jobNames = jobNames;
                GameDataLoader.itemNamesById = itemCatalog.namesById;
                GameDataLoader.itemIdsByName = itemCatalog.idsByName;
                GameDataLoader.itemAliases = itemCatalog.aliases;
                GameDataLoader.itemCategories = itemCatalog.categories;
                GameDataLoader.itemGrades = itemCatalog.grades;
                GameDataLoader.itemSearchIndex = itemCatalog.searchIndex;
                GameDataLoader.barterCatalog = barterCatalog;
                GameDataLoader.loaded = true;
            }
        } catch (RuntimeException | JSONException e) {
            reset();
            throw e;
        }
    }

    /** Puts GameDataLoader back to its defaults, as mode 1's failure branch does. */
    public static void reset() {
        synchronized (GameDataLoader.lock) {
            GameDataLoader.frameStart = GameDataLoader.parseHex("A44E00000000000000");
            GameDataLoader.frameEnd = GameDataLoader.parseHex("5C4F00000000000000");
            GameDataLoader.damageFloaterId = -1L;
            GameDataLoader.enteringChannelId = -1L;
            GameDataLoader.appearingCharacterId = -1L;
            GameDataLoader.personalDataId = -1L;
            GameDataLoader.hitPresentationId = -1L;
            GameDataLoader.skillActionId = -1L;
            GameDataLoader.appearingAutomatonId = -1L;
            GameDataLoader.buffAddId = -1L;
            GameDataLoader.buffExpireId = -1L;
            GameDataLoader.buffRefreshId = -1L;
            Map empty = MapsKt.emptyMap();
            GameDataLoader.packetIds = empty;
            GameDataLoader.allPacketIds = SetsKt.emptySet();
            GameDataLoader.packetIdSet = SetsKt.emptySet();
            GameDataLoader.mapNames = empty;
            GameDataLoader.mapNameLookup = empty;
            GameDataLoader.monsterNames = empty;
            GameDataLoader.skillNames = empty;
            GameDataLoader.buffNames = empty;
            GameDataLoader.jobNames = empty;
            GameDataLoader.itemNamesById = empty;
            GameDataLoader.itemIdsByName = empty;
            GameDataLoader.itemAliases = empty;
            GameDataLoader.itemCategories = empty;
            GameDataLoader.itemGrades = empty;
            GameDataLoader.itemSearchIndex = empty;
            GameDataLoader.barterCatalog = empty;
            GameDataLoader.loaded = false;
        }
    }

    private interface Parser {
        Map parse(String text) throws JSONException;
    }

    // Mode 1's fallback: a missing, blank or unparsable table gives the shared empty map.
    private static Map parsed(String text, Parser parser) {
        try {
            return text == null || text.trim().isEmpty() ? MapsKt.emptyMap() : parser.parse(text);
        } catch (Throwable ignored) {
            return MapsKt.emptyMap();
        }
    }
}
