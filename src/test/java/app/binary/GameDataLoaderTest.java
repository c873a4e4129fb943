/*
 * The load of the game's tables: GameDataLoader's parsers on tables made here and published the
 * way MainActivityTask mode 1 does (Tables), the lookups on what is published, the failure the
 * encrypted tables give here, and the homework mappings read from a mappings table made here.
 */
package app.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application that some tests assign to appContext. The tests share
 * static state in GameDataLoader, Tables and AppDataUtils, and tearDown resets it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDataLoaderTest {
    @After
    public void tearDown() {
        // Clears the published tables, the context and the cached mappings, so one test's load
        // cannot answer another test's lookups.
        Tables.reset();
        GameDataLoader.appContext = null;
        AppDataUtils.cachedMappings = null;
    }

    @Test
    public void packetTableLoadsAndPublishes() throws JSONException {
        JSONObject table = Tables.table();
        // The frame start is given as hex text; the last assertion shows it is parsed two digits
        // per byte into A4 4F.
        table.getJSONObject("frames").getJSONObject("default").put("start", "A44F");
        Tables.publish(table);

        assertTrue(GameDataLoader.loaded);
        assertEquals(Tables.DAMAGE_FLOATER, GameDataLoader.damageFloaterId);
        assertEquals(Tables.PERSONAL_DATA, GameDataLoader.personalDataId);
        assertEquals(Tables.BUFF_REFRESH, GameDataLoader.buffRefreshId);
        assertEquals(Tables.MOVE_ID, GameDataLoader.packetIds.get(Tables.MOVE));
        // packetIdSet holds one id fewer than allPacketIds, and the move id is the one it lacks.
        assertEquals(23, GameDataLoader.allPacketIds.size());
        assertEquals(22, GameDataLoader.packetIdSet.size());
        assertFalse(GameDataLoader.packetIdSet.contains(Tables.MOVE_ID));
        assertArrayEquals(new byte[] {(byte) 0xA4, 0x4F}, GameDataLoader.frameStart);
    }

    /**
     * Returns the exact refusal message for comparison; assertThrows fails the test if publish
     * throws nothing or throws another type.
     */
    private static String refusal(JSONObject table) {
        return assertThrows(IllegalStateException.class, () -> Tables.publish(table)).getMessage();
    }

    @Test
    public void incompletePacketTablesAreRefused() throws JSONException {
        JSONObject missing = Tables.table();
        // Removing any one required packet gives a message that names it.
        missing.getJSONObject("packets").remove("REPLICATION_ActorBuff_Expire_REPL");
        assertEquals("packet missing: REPLICATION_ActorBuff_Expire_REPL", refusal(missing));

        JSONObject framed = Tables.table();
        // Without its frame key the packet falls back to the default frame, which this packet may
        // not have.
        framed.getJSONObject("packets").getJSONObject("CHANNEL_MyCharacterPersonalData_NTF").remove("frame");
        assertEquals("packet CHANNEL_MyCharacterPersonalData_NTF must be unframed, is default", refusal(framed));

        // Still false after both refusals, so a refused table publishes none of its values.
        assertFalse(GameDataLoader.loaded);
    }

    @Test
    public void nameTablesAnswerLookups() throws JSONException {
        Map<String, String> files = new HashMap<>();
        files.put("map_code_names.enc", "{\"MAP01\": \"Old Forest\"}");
        files.put("dps_skill_names.enc", "{\"5001\": \"Slash\"}");
        files.put("item_lookup_catalog.enc", "{\"names_by_id\": {\"1001\": \"Iron Sword\"},"
                + " \"ids_by_name\": {\"Iron Sword\": 1001}, \"aliases\": {\"sword\": 1001},"
                + " \"categories\": {\"1001\": \"weapon\"}, \"grades\": {}, \"search_index\": {}}");
        // The extra map stands for the named table files, each given here as plain JSON text.
        Tables.publish(Tables.table(), files);

        // getItemName answers from the map-code table, with null for a code it lacks.
        assertEquals("Old Forest", GameDataLoader.getItemName("MAP01"));
        assertNull(GameDataLoader.getItemName("MAP02"));
        assertEquals("MAP01", GameDataLoader.mapNameLookup.get("Old Forest"));
        // Skill ids come back as Long keys and item ids as Integer keys.
        assertEquals("Slash", GameDataLoader.skillNames.get(5001L));
        assertEquals("Iron Sword", GameDataLoader.itemNamesById.get(1001));
        assertEquals(1001, GameDataLoader.itemAliases.get("sword"));
        assertEquals("weapon", GameDataLoader.itemCategories.get(1001));
    }

    @Test
    public void matchesPacketTellsTheDirections() throws JSONException {
        String floater = Tables.NAMES[0];
        // Before any table is published, even the right id, direction and name do not match.
        assertFalse(GameDataLoader.matchesPacket(Tables.DAMAGE_FLOATER, "GC", floater));
        Tables.publish(Tables.table());

        assertTrue(GameDataLoader.matchesPacket(Tables.DAMAGE_FLOATER, "GC", floater));
        // The same id and name in the other direction do not match.
        assertFalse(GameDataLoader.matchesPacket(Tables.DAMAGE_FLOATER, "CG", floater));
        assertTrue(GameDataLoader.matchesPacket(Tables.MOVE_ID, "CG", Tables.MOVE));
        assertFalse(GameDataLoader.matchesPacket(Tables.MOVE_ID, "GC", Tables.MOVE));
        // An id with another packet's name does not match, so id and name must agree.
        assertFalse(GameDataLoader.matchesPacket(Tables.ENTERING_CHANNEL, "GC", floater));
    }

    @Test
    public void encryptedTablesCannotBeReadHere() {
        // The decryption step is not available here, and the exception's message says so.
        String message = assertThrows(UnsupportedOperationException.class,
                () -> GameDataLoader.decryptText(new byte[16])).getMessage();
        assertTrue(message, message.contains("not part of this project"));
        GameDataLoader.appContext = RuntimeEnvironment.getApplication();
        // With a real context the read gets as far as opening the file and fails as
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> GameDataLoader.readEncrypted("packet_type_config.enc"));
    }

    @Test
    public void homeworkMappingsKeepRowsInsideTheirActiveWindows() throws JSONException {
        GameDataLoader.appContext = RuntimeEnvironment.getApplication();
        // With no mappings table to read, the result is an empty bundle rather than a failure.
        assertTrue(AppDataUtils.getHomeworkMappings().fieldBossByZone.isEmpty());

        // The start is UTC midnight and the end a +09:00 time; the golem's window ends far in the
        // future and the wyrm's has already ended, so only golem rows survive.
        String window = "[{\"start\": \"%s-01-01T00:00:00Z\", \"end\": \"%s-01-01T00:00:00+09:00\"}]";
        StaticDataBundle bundle = AppDataUtils.parseContentMappings(new JSONObject("{\"field_boss\": ["
                + "{\"key\": \"golem\", \"match_names\": [\" Stone Golem \"], \"display_name\": \"Golem\","
                + " \"battle_zone_sheet_id\": 11, \"active_windows\": " + String.format(window, 2000, 2999) + "},"
                + "{\"key\": \"wyrm\", \"match_names\": [\"Old Wyrm\"], \"battle_zone_sheet_id\": 12,"
                + " \"active_windows\": " + String.format(window, 2000, 2001) + "}]}"));

        // Match names are trimmed, and the display name is added as one more match name for the
        // same key.
        Map<String, String> golem = new HashMap<>();
        golem.put("Stone Golem", "golem");
        golem.put("Golem", "golem");
        assertEquals(golem, bundle.bossMatchNames.get("field_boss"));
        // The wyrm's zone 12 is absent because its only window has ended.
        assertEquals(Collections.singletonMap(11, "golem"), bundle.fieldBossByZone);
    }
}
