/*
 * Runs one of several jobs for the main activity, chosen by the mode fixed at construction. Mode 0
 * and any unlisted mode clear the stored sign-in session and refresh the view, and differ only in
 * the message shown. Mode 1 loads the packet configuration and name tables into GameDataLoader's
 * static fields, with up to five attempts. Mode 2 reads an update manifest and posts an
 * UpdatePrompt when the version differs, and mode 3 scrolls the main view to the top. The loading
 * mode writes every GameDataLoader field inside one block under GameDataLoader.lock, so code that
 * takes the same lock sees either a full successful set or the full reset defaults.
 */
package app.binary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ScrollView;

import com.m1i.lli.MainActivity;

import java.net.URL;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import app.event.PostedJob;

/**
 * Holds only the target activity and the mode, so run() does the same work each time it is called
 * and one instance can be posted more than once.
 */
public final class MainActivityTask implements Runnable {
    /**
     * 0 clears the session after expiry, 1 loads game data, 2 checks for an update, 3 scrolls to
     * the top, and any other value takes the logout path.
     */
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Google login expired: drop the stored session and refresh the UI.
                MainActivity activity = this.activity;
                // Removes all five stored session keys in one edit; apply() writes to disk
                // asynchronously, so the in-memory cleanup below does not wait for the write.
                activity.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0).edit()
                        .remove("session_token").remove("display_name").remove("email").remove("user_id").remove("pending_state").apply();
                AppServices services = AppServices.INSTANCE;
                // The shared service session is cleared before the view refresh and the homework
                // fetch, so both run after the session is gone.
                services.clearSession();
                activity.session = null;
                activity.accountBusy = false;
                activity.updateGoogleLoginView();
                // Sent after the local view update, so the action follows the already cleared
                // state.
                activity.sendServiceAction("com.m1i.lli.action.UI_SYNC");
                activity.showHomework(services.getHomeworkData());
                // This message is the only difference from the default branch.
                String message = UiStrings.lookup("구글 로그인이 만료되었습니다");
                activity.showMessage(message);
                return;
            }
            case 1: {
                // Loads the packet configuration and lookup tables, retrying up to five times.
                Activity activity = this.activity;
                // Starts as a failure result, so the final UI post always has a result even when
                // no attempt sets one.
                Ref.ObjectRef resultRef = new Ref.ObjectRef();
                String message = UiStrings.lookup("코드 불러오기 실패");
                resultRef.element = new LoadResult(Objects.requireNonNull(message), false);
                // The counter lives in a Ref.IntRef object rather than a local, so the same
                // object can be handed to the UI-thread runnable between retries.
                Ref.IntRef attempt = new Ref.IntRef();
                // The counter goes up before each attempt, and the loop ends when it reaches 5 or
                // on the first success.
                while (true) {
                    int tries = attempt.element;
                    if (tries >= 5) {
                        break;
                    }
                    attempt.element = tries + 1;
                    LoadResult loadResult;
                    try {
                        // Read, decrypt and JSON parse failures all land in the outer catch, which
                        // counts as one failed attempt and resets the loader.
                        String configText = GameDataLoader.decryptText(GameDataLoader.readEncrypted("packet_type_config.enc"));
                        JSONObject config = new JSONObject(configText);
                        // Rejects configs that still carry any of the older top-level keys, even
                        // if they also hold a schema version; this check runs before the version
                        // check.
                        if (config.has("PacketTypes") || config.has("PacketStart") || config.has("PacketEnd")) {
                            throw new IllegalStateException("legacy packet config is not supported");
                        }
                        // A missing schema_version reads as -1, so only an explicit 3 passes.
                        if (config.optInt("schema_version", -1) != 3) {
                            throw new IllegalStateException("packet config schema_version must be 3");
                        }
                        JSONObject frames = config.optJSONObject("frames");
                        if (frames == null) {
                            throw new IllegalStateException("frames missing");
                        }
                        JSONObject defaultFrame = frames.optJSONObject("default");
                        if (defaultFrame == null) {
                            throw new IllegalStateException("frames.default missing");
                        }
                        // The start and end strings are trimmed here, but they are only parsed and
                        // validated after all packet ids have been resolved.
                        String frameStart = StringsKt.trim(defaultFrame.optString("start", "")).toString();
                        String frameEnd = StringsKt.trim(defaultFrame.optString("end", "")).toString();
                        LinkedHashMap packets = GameDataLoader.parsePacketDefinitions(config);
                        // Each call resolves one named packet; only the personal data packet
                        // passes "unframed" as the third argument, and the others pass null.
                        long damageFloaterId = GameDataLoader.resolvePacketId(packets, "CHANNEL_ShowDamageFloater_NTF", null);
                        long enteringChannelId = GameDataLoader.resolvePacketId(packets, "CHANNEL_EnteringChannel_NTF", null);
                        long appearingCharacterId = GameDataLoader.resolvePacketId(packets, "CHANNEL_AppearingCharacter_NTF", null);
                        long personalDataId = GameDataLoader.resolvePacketId(packets, "CHANNEL_MyCharacterPersonalData_NTF",
                                "unframed");
                        long hitPresentationId = GameDataLoader.resolvePacketId(packets, "CHANNEL_HitPresentation_NTF", null);
                        long skillActionId = GameDataLoader.resolvePacketId(packets,
                                "REPLICATION_ActorAction_SetAction_Skill_REPL", null);
                        // Lookups with no assignment still run, so an exception from any of them
                        // fails the whole attempt.
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorAction_SetAction_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "CHANNEL_DisappearingChannelObject_NTF", null);
                        long appearingAutomatonId = GameDataLoader.resolvePacketId(packets, "CHANNEL_AppearingAutomaton_NTF", null);
                        GameDataLoader.resolvePacketId(packets, "CHANNEL_AppearingNPC_NTF", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth2_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth3_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth4_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth5_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetHealth6_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorBreak_BreakOccurred_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorBreak_BreakEnded_REPL", null);
                        GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorStatus_SetBreakPoint_REPL", null);
                        long buffAddId = GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorBuff_Add_REPL", null);
                        long buffExpireId = GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorBuff_Expire_REPL", null);
                        long buffRefreshId = GameDataLoader.resolvePacketId(packets, "REPLICATION_ActorBuff_Refresh_REPL", null);
                        // Maps each packet name to its id in definition order, built from the same
                        // packets map as the id sets below.
                        Map packetIds = new LinkedHashMap<>();
                        Iterator iterator = packets.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            packetIds.put((String) entry.getKey(), ((PacketDefinition) entry.getValue()).id);
                        }
                        // A LinkedHashSet drops repeated ids when definitions share one and keeps
                        // first-seen order.
                        Collection allPacketIds = new LinkedHashSet<>();
                        for (PacketDefinition definition : (Iterable<PacketDefinition>) packets.values()) {
                            allPacketIds.add(definition.id);
                        }
                        LinkedHashSet packetIdSet = GameDataLoader.collectIdSet(packets);
                        AbstractCollection unframedIds = new LinkedHashSet<>();
                        for (PacketDefinition definition : (Collection<PacketDefinition>) packets.values()) {
                            // Collects only positive ids whose frame type is "unframed"; for
                            // example, ids 12 (unframed), 0 (unframed) and 7 (framed) give {12}.
                            if (definition.id > 0L && definition.frameType.equals("unframed")) {
                                unframedIds.add(definition.id);
                            }
                        }
                        byte[] startSignature = GameDataLoader.parseHex(frameStart);
                        byte[] endSignature = GameDataLoader.parseHex(frameEnd);
                        // A zero-length start or end signature fails the attempt, so no markers
                        // are published from a bad frames.default entry.
                        if (startSignature.length == 0 || endSignature.length == 0) {
                            throw new IllegalStateException("invalid frame signature");
                        }
                        // The lookup tables below are optional; a missing table falls back to an empty one.
                        String mapNamesText = "";
                        // A read failure is swallowed here; the same text feeds both map-name
                        // parses below, so the file is read once.
                        try {
                            mapNamesText = GameDataLoader.decryptText(GameDataLoader.readEncrypted("map_code_names.enc"));
                        } catch (Throwable ignored) {
                        }
                        Map mapNames;
                        try {
                            // Blank text skips parsing and goes straight to the shared empty
                            // mapping, and a parse error also falls back to it.
                            mapNames = StringsKt.isBlank(mapNamesText) ? MapsKt.emptyMap()
                                    : GameDataLoader.parseMapNames(mapNamesText);
                        } catch (Throwable ignored) {
                            mapNames = MapsKt.emptyMap();
                        }
                        Map mapNameLookup;
                        try {
                            mapNameLookup = StringsKt.isBlank(mapNamesText) ? MapsKt.emptyMap()
                                    : GameDataLoader.parseMapNameLookup(mapNamesText);
                        } catch (Throwable ignored) {
                            mapNameLookup = MapsKt.emptyMap();
                        }
                        Map skillNames;
                        // Each remaining table reads, decrypts and parses its own file inside one
                        // try, so a failure at any step replaces only that table with its empty
                        // fallback and the attempt still succeeds.
                        try {
                            skillNames = GameDataLoader.parseSkillNames(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("dps_skill_names.enc")));
                        } catch (Throwable ignored) {
                            skillNames = MapsKt.emptyMap();
                        }
                        Map buffNames;
                        try {
                            buffNames = GameDataLoader.parseBuffNames(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("dps_buff_names.enc")));
                        } catch (Throwable ignored) {
                            buffNames = MapsKt.emptyMap();
                        }
                        Map jobNames;
                        try {
                            jobNames = GameDataLoader.parseJobNames(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("job_code_names.enc")));
                        } catch (Throwable ignored) {
                            jobNames = MapsKt.emptyMap();
                        }
                        Map monsterNames;
                        try {
                            monsterNames = GameDataLoader.parseMonsterNames(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("notice_monster_names.enc")));
                        } catch (Throwable ignored) {
                            monsterNames = MapsKt.emptyMap();
                        }
                        ItemCatalog itemCatalog;
                        try {
                            itemCatalog = GameDataLoader.parseItemCatalog(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("item_lookup_catalog.enc")));
                        } catch (Throwable ignored) {
                            // The fallback catalog uses the shared empty mapping for all six of
                            // its maps, so item lookups find nothing instead of failing.
                            Map empty = MapsKt.emptyMap();
                            itemCatalog = new ItemCatalog(empty, empty, empty, empty, empty, empty);
                        }
                        Map barterCatalog;
                        try {
                            barterCatalog = GameDataLoader.parseBarterCatalog(
                                    GameDataLoader.decryptText(GameDataLoader.readEncrypted("barter_exchange_catalog.enc")));
                        } catch (Throwable ignored) {
                            barterCatalog = MapsKt.emptyMap();
                        }
                        // All results are published together in this block, and only after every
                        // required step above has succeeded; loaded is set last.
                        synchronized (GameDataLoader.lock) {
                            GameDataLoader.frameStart = startSignature;
                            GameDataLoader.frameEnd = endSignature;
                            GameDataLoader.damageFloaterId = damageFloaterId;
                            GameDataLoader.enteringChannelId = enteringChannelId;
                            GameDataLoader.appearingCharacterId = appearingCharacterId;
                            GameDataLoader.personalDataId = personalDataId;
                            GameDataLoader.hitPresentationId = hitPresentationId;
                            GameDataLoader.skillActionId = skillActionId;
                            GameDataLoader.appearingAutomatonId = appearingAutomatonId;
                            GameDataLoader.buffAddId = buffAddId;
                            GameDataLoader.buffExpireId = buffExpireId;
                            GameDataLoader.buffRefreshId = buffRefreshId;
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
                        String doneMessage = UiStrings.lookup("코드 불러오기 완료");
                        loadResult = new LoadResult(doneMessage, true);
                    } catch (Throwable throwable) {
                        // Any failure resets the loader to its defaults.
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
                            // loaded is false, so the values now in place are defaults rather than
                            // values read from a config.
                            GameDataLoader.loaded = false;
                        }
                        String failMessage = UiStrings.lookup("코드 불러오기 실패");
                        loadResult = new LoadResult(failMessage, false);
                    }
                    // Overwritten on every attempt, so after the loop it holds the outcome of the
                    // last attempt.
                    resultRef.element = loadResult;
                    if (loadResult.success) {
                        break;
                    }
                    // Waits only between failed attempts, never after the fifth; five failures
                    // sleep four times, about 3.6 s in total.
                    if (attempt.element < 5) {
                        activity.runOnUiThread(new PostedJob(attempt, 2, activity));
                        try {
                            // An interrupt is ignored and the next attempt starts at once;
                            // Thread.sleep clears the interrupt flag when it throws.
                            Thread.sleep(900L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // Posts the final result once, whether the loop ended by success or after all
                // attempts failed.
                activity.runOnUiThread(new PostedJob(activity, 3, resultRef));
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                try {
                    // Any failure while fetching, parsing or building the URL goes to the outer
                    // catch, which returns without showing a prompt.
                    String rawText = GameDataLoader.fetchByFileName("app_update_manifest.enc");
                    JSONObject manifest = new JSONObject(rawText);
                    // Missing manifest keys read as empty strings, and each value is trimmed
                    // before use.
                    String rawVersion = manifest.optString("m_version", "");
                    String latestVersion = StringsKt.trim(rawVersion).toString();
                    String rawFilename = manifest.optString("m_Filename", "");
                    String downloadFile = StringsKt.trim(rawFilename).toString();
                    String rawNotice = manifest.optString("m_notice", "");
                    String notice = StringsKt.trim(rawNotice).toString();

                    String currentVersion;
                    try {
                        // From API 33 a different flags argument is passed to getPackageInfo;
                        // older levels pass 0.
                        if (Build.VERSION.SDK_INT >= 33) {
                            currentVersion = activity.getPackageManager()
                                    .getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
                            // A null versionName, like any lookup failure below, falls back to the
                            // same fixed version string, so the comparison always has a non-null
                            // value.
                            if (currentVersion == null) currentVersion = "1.1.8";
                        } else {
                            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                            if (currentVersion == null) currentVersion = "1.1.8";
                        }
                    } catch (Throwable throwable) {
                        currentVersion = "1.1.8";
                    }

                    // Only an exact string comparison is made, so any non-blank version that
                    // differs from the installed one leads to the prompt.
                    if (StringsKt.isBlank(latestVersion) || latestVersion.equals(currentVersion)) {
                        return;
                    }
                    // A bare file name is resolved against the download base URL.
                    if (!StringsKt.isBlank(downloadFile)
                            && !StringsKt.startsWith(downloadFile, "http://", true)
                            && !StringsKt.startsWith(downloadFile, "https://", true)) {
                        URL baseUrl = new URL("https://updates.example/download/android");
                        // Only the base URL's protocol, host and port are kept, and the file name
                        // takes the place of its path; a getPort() of -1 keeps the protocol's
                        // default port.
                        downloadFile = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(),
                                downloadFile.startsWith("/") ? downloadFile : "/" + downloadFile).toString();
                    }
                    // The prompt is built and shown on the UI thread with both versions, the
                    // resolved download target and the notice text.
                    activity.runOnUiThread(new UpdatePrompt(activity, currentVersion, latestVersion, downloadFile, notice));
                    return;
                } catch (Throwable throwable) {
                    return;
                }
            }
            case 3: {
                ScrollView scrollView = this.activity.mainScrollView;
                if (scrollView == null) {
                    // throwUninitializedPropertyAccessException reports the missing view, and the
                    // throw after it stops the method from going on if that call returns.
                    Intrinsics.throwUninitializedPropertyAccessException("mainScrollView");
                    throw null;
                }
                scrollView.scrollTo(0, 0);
                return;
            }
            // Same steps as mode 0 except for the message shown at the end.
            default: {
                // Google logout: drop the stored session and refresh the UI.
                MainActivity activity = this.activity;
                activity.getSharedPreferences(RegionConfig.regionSuffix("mobilay_app_session"), 0).edit()
                        .remove("session_token").remove("display_name").remove("email").remove("user_id").remove("pending_state").apply();
                AppServices services = AppServices.INSTANCE;
                services.clearSession();
                activity.session = null;
                activity.accountBusy = false;
                activity.updateGoogleLoginView();
                activity.sendServiceAction("com.m1i.lli.action.UI_SYNC");
                activity.showHomework(services.getHomeworkData());
                String message = UiStrings.lookup("구글 로그인 해제 완료");
                activity.showMessage(message);
                return;
            }
        }
    }
}
