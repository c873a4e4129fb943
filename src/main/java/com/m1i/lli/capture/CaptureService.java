/*
 * The capture service: a VpnService that takes the game's traffic, frames it into packets, hands
 * the combat packets to their parsers, keeps the DPS measurement and broadcasts the results to the
 * main screen. onStartCommand handles the actions the app sends (START and STOP of the capture,
 * STATS_START, STATS_STOP, STATS_TIMER_2M and STATS_RESET of the measurement, THEME_CHANGED and
 * UI_SYNC, DPS_SNAPSHOT_SAVE, _UPLOAD and _REUPLOAD of the battle records, PARTY_SHARE_TOGGLE of
 * the relay and USER_TARGET_SET, the user whose figures the DPS broadcast shows) and those of the
 * overlay windows (OVERLAY_TOGGLE, OVERLAY_MODE_TOGGLE, OVERLAY_VISIBILITY_SET,
 * MINIMAP_OVERLAY_TOGGLE, MINIMAP_CONFIG_CHANGED and BUFF_CONFIG_CHANGED).
 *
 * Party share: while it is on and a channel session is known, a RelayClient joins the relay under
 * that session; the own hits go out each second as a battle_batch of {type:"hit", target_id,
 * damage, flags, skill_id} and the own profile as profile_share, and the other players' hits count
 * as their damage. Homework: a newly named own character is sent to the homework service as a
 * char_info change through the retrying queue PostedJob kind 8 works on, and its quests,
 * membership missions and purchases that the homework mappings and the barter catalog list follow
 * as its tasks in character_update changes. The personal data, entering-channel and housing
 * packets feed SnapshotManager (the studio snapshot). During a measurement BattleItemGuard checks
 * the own food and potions, the attacks and players coming in; its warning goes to
 * NotificationDispatcher.
 *
 * Data path: a reader thread reads IPv4 packets from the tunnel, picks out the TCP segments and
 * hands each one on as a ChunkSendTask to the parser thread. There appendStreamData puts each
 * stream's segments back in sequence order and cuts the stream into packets at the frame markers
 * GameDataLoader publishes; dispatchPacket names each packet id and passes the body on. Packets
 * read from the tunnel are only read here; nothing is written back to it.
 *
 * Device tunnel stand-in: where establish() gives no tunnel (off a device), the same reader is fed
 * from the file named by the system property lli.replay. The file is a plain sequence of records,
 * each a 4-byte big-endian delay in milliseconds to wait before the packet, a 4-byte big-endian
 * length and that many bytes of one raw IPv4 packet. Packets whose source address is
 * TUNNEL_ADDRESS count as client to server.
 */
package com.m1i.lli.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.binary.AppDataUtils;
import app.binary.BackgroundTask;
import app.binary.BattleItemGuard;
import app.binary.BinaryParser;
import app.binary.BuffConfig;
import app.binary.BuffLog;
import app.binary.BuyRecord;
import app.binary.BuyState;
import app.binary.ByteBufferReader;
import app.binary.CharacterInfo;
import app.binary.ClampedRange;
import app.binary.CombatStats;
import app.binary.EntityPosition;
import app.binary.GameDataLoader;
import app.binary.HeartbeatTask;
import app.binary.IdWithMembers;
import app.binary.KeywordRuleDraft;
import app.binary.MobileBattleRule;
import app.binary.NotificationDispatcher;
import app.binary.Packet32Record;
import app.binary.Prefs;
import app.binary.RawEvent;
import app.binary.RelayClient;
import app.binary.RewardClaimState;
import app.binary.SkillKey;
import app.binary.SnapshotManager;
import app.binary.StatAccumulator;
import app.binary.StaticDataBundle;
import app.binary.TaskKey;
import app.binary.UiStrings;
import app.event.PostedJob;
import app.overlay.BuffTracker;
import app.overlay.BuffView;
import app.overlay.CacheDecision;
import app.overlay.ChannelMoveSpec;
import app.overlay.ChapterStats;
import app.overlay.ChunkSendTask;
import app.overlay.DeferredTask;
import app.overlay.DoubleTapTouchListener;
import app.overlay.FlowStats;
import app.overlay.FrameCache;
import app.overlay.MapEntity;
import app.overlay.MapPlayer;
import app.overlay.MapSnapshot;
import app.overlay.MinimapTracker;
import app.overlay.MultiComparator;
import app.overlay.OverlayDragListener;
import app.overlay.OverlayTask;
import app.overlay.OverlayTicker;
import app.overlay.ProfileTag;
import app.overlay.RelayMessageHandler;
import app.overlay.ResourceProfile;
import app.overlay.ResourceState;
import app.overlay.ScaleState;
import app.overlay.SnapshotSaver;
import app.overlay.StatsUiUpdater;
import app.overlay.ZoneTables;
import app.replication.ReplicationSpec;


import com.m1i.lli.MainActivity;
import com.m1i.lli.R;
import com.m1i.lli.capture.model.PayloadChunk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureService extends VpnService {
    /** The action that starts the capture. */
    public static final String ACTION_START = "com.m1i.lli.action.START";

    /**
     * A code as eight upper-case hex digits: an optional "0x" dropped, shorter codes padded with
     * leading zeros. Null or blank gives "".
     */
    public static String normalizeHex8(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        String hex = value.trim().toUpperCase(Locale.ROOT);
        if (hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        StringBuilder padded = new StringBuilder();
        for (int i = hex.length(); i < 8; i++) {
            padded.append('0');
        }
        return padded.append(hex).toString();
    }

    private static final String TAG = "MobilayMini";
    private static final String CHANNEL_ID = "capture";
    private static final int NOTIFICATION_ID = 1;
    /** The tunnel's own address; packets from it are client to server. */
    private static final String TUNNEL_ADDRESS = "10.0.0.2";
    private static final int TUNNEL_ADDRESS_BITS = (10 << 24) | 2;
    private static final long TIMER_MS = 120_000L;
    private static final int MAX_PACKET_BYTES = 1 << 20;
    private static final int MAX_PENDING_SEGMENTS = 64;

    /** Runs the periodic DPS broadcast. */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // Runs ChunkSendTask and PcInjectTask, so every stream and packet table below has one thread.
    private final ExecutorService parserExecutor = Executors.newSingleThreadExecutor();

    /** Set while the capture runs, from START to STOP. */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /** Counts START actions; PcInjectTask drops work queued under an earlier value. */
    public final AtomicLong sessionGeneration = new AtomicLong(0L);
    /** The capture session ChunkSendTask checks its chunks against. */
    public final AtomicLong sessionId = new AtomicLong(0L);
    /** Set while the DPS measurement runs. */
    public final AtomicBoolean captureActive = new AtomicBoolean(false);
    /** Set while a battle record is being saved or uploaded. */
    public final AtomicBoolean dpsSnapshotBusy = new AtomicBoolean(false);
    /** The own character's id, 0 until the personal data packet names it. */
    public final AtomicLong activeCharacterKey = new AtomicLong(0L);
    /** Hex text of the current channel's session, null before the first channel. */
    public volatile String mapSession;
    /** Character names by actor id. */
    public final Map<Long, String> characterNames = new ConcurrentHashMap<>();

    // The measurement's events, kept for the battle record.
    private final BuffLog combatLog = new BuffLog();

    private volatile String selfName = "";
    private volatile String selfMapName = "";
    private volatile boolean mapPacketReceived;
    // Monster names by actor id, for every monster seen ("" when the table has no name).
    private final Map<Long, String> monsterNames = new ConcurrentHashMap<>();

    // Parser thread only: reassembly per stream, current skill per actor, automaton owners.
    private final HashMap<Long, FrameCache> streams = new HashMap<>();
    private final HashMap<Long, Integer> actorSkills = new HashMap<>();
    private final HashMap<Long, Long> automatonOwners = new HashMap<>();

    // Guards the measurement below.
    private final Object statsLock = new Object();
    private final HashMap<Long, StatAccumulator> userDamage = new HashMap<>();
    private final HashMap<Long, StatAccumulator> targetDamage = new HashMap<>();
    private final HashMap<SkillKey, SkillTotals> skillDamage = new HashMap<>();
    private final HashMap<Long, BuffView> buffViews = new HashMap<>();
    private final HashMap<Long, long[]> buffSpans = new HashMap<>();
    private long statsElapsedBase;
    private long statsStartedAt;
    private boolean statsTimed;

    private ParcelFileDescriptor tunnel;
    private Thread readerThread;
    private ScheduledFuture<?> broadcastTask;

    @Override
    public void onCreate() {
        super.onCreate();
        GameDataLoader.appContext = getApplicationContext();
        notifier = new NotificationDispatcher(this);
        createOverlays();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_START:
                startTunnel();
                networkExecutor.execute(new OverlayTask(this, 1));
                startOverlays();
                break;
            case "com.m1i.lli.action.STOP":
                stopCapture();
                stopTunnel();
                stopRelay();
                hideOverlays();
                stopSelf();
                break;
            case "com.m1i.lli.action.STATS_START":
                startCapture(false);
                break;
            case "com.m1i.lli.action.STATS_STOP":
                stopCapture();
                break;
            case "com.m1i.lli.action.STATS_TIMER_2M":
                startCapture(true);
                break;
            case "com.m1i.lli.action.STATS_RESET":
                openMenu();
                break;
            case "com.m1i.lli.action.THEME_CHANGED":
                restyleOverlays();
                break;
            case "com.m1i.lli.action.OVERLAY_TOGGLE":
                mainHandler.post(new OverlayTask(this, headerView2 != null ? 9 : 3));
                break;
            case "com.m1i.lli.action.OVERLAY_MODE_TOGGLE":
                compactMode.set(!compactMode.get());
                applyOverlaySettings();
                break;
            case "com.m1i.lli.action.OVERLAY_VISIBILITY_SET":
                setOverlayVisibility(intent);
                break;
            case "com.m1i.lli.action.MINIMAP_OVERLAY_TOGGLE":
                toggleMinimapOverlay();
                break;
            case "com.m1i.lli.action.MINIMAP_CONFIG_CHANGED":
                applyMinimapSettings();
                break;
            case "com.m1i.lli.action.BUFF_CONFIG_CHANGED":
                applyBuffSettings();
                break;
            case "com.m1i.lli.action.UI_SYNC":
                sendDpsBroadcast();
                sendIdentityBroadcast();
                // A sign-in may have given the queued homework changes a session.
                drainPendingTask();
                break;
            case "com.m1i.lli.action.DPS_SNAPSHOT_SAVE":
            case "com.m1i.lli.action.DPS_SNAPSHOT_UPLOAD":
                if (dpsSnapshotBusy.compareAndSet(false, true)) {
                    networkExecutor.execute(new SnapshotSaver(this, action.endsWith("UPLOAD")));
                }
                break;
            case "com.m1i.lli.action.DPS_SNAPSHOT_REUPLOAD":
                if (dpsSnapshotBusy.compareAndSet(false, true)) {
                    networkExecutor.execute(new DeferredTask(this, intent.getStringExtra("dps_snapshot_file"), 0));
                }
                break;
            case "com.m1i.lli.action.PARTY_SHARE_TOGGLE":
                partyShareEnabled = intent.getBooleanExtra("party_share_enabled", true);
                updateRelay();
                sendDpsBroadcast();
                break;
            case "com.m1i.lli.action.USER_TARGET_SET":
                userTargetId = intent.getLongExtra("user_target_id", 0L);
                sendDpsBroadcast();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        stopRelay();
        networkExecutor.shutdownNow();
        scheduler.shutdownNow();
        parserExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Starts the DPS measurement. A timed start first resets the figures and then stops by itself
     * after two minutes of measured time. Elapsed time counts from the first hit after the start.
     */
    public void startCapture(boolean timed) {
        synchronized (statsLock) {
            if (timed) {
                resetStatsLocked();
            }
            statsTimed = timed;
            if (!captureActive.get()) {
                statsStartedAt = 0L;
                captureActive.set(true);
                armItemGuard();
            }
        }
        sendDpsBroadcast();
    }

    /** Stops the DPS measurement; its figures stay until reset. */
    public void stopCapture() {
        synchronized (statsLock) {
            stopStatsLocked(System.currentTimeMillis());
        }
        sendDpsBroadcast();
    }

    /** Resets the DPS measurement (the overlay's reset button); a running measurement goes on. */
    public void openMenu() {
        synchronized (statsLock) {
            resetStatsLocked();
        }
        sendDpsBroadcast();
    }

    /** Writes one line to the capture log. */
    public void appendLog(String line) {
        Log.i(TAG, line);
    }

    /**
     * The name shown for an actor: the character name, the monster name, the own name, or
     * "ID:" and the id.
     */
    public String resolveDisplayName(Long id) {
        String name = characterNames.get(id);
        if (name == null || name.isEmpty()) {
            name = monsterNames.get(id);
        }
        if ((name == null || name.isEmpty()) && id == activeCharacterKey.get()) {
            name = selfName;
        }
        return name == null || name.isEmpty() ? "ID:" + id : name;
    }

    /**
     * Takes one TCP segment of a stream, in any order: puts the stream's segments back in
     * sequence order, cuts the ordered bytes into packets and dispatches them. fin ends the
     * stream. type is the connection number, used in log lines.
     */
    public void appendStreamData(int type, long streamId, boolean fin, long seq, byte[] data) {
        FrameCache stream = streams.get(streamId);
        if (stream == null) {
            stream = new FrameCache();
            streams.put(streamId, stream);
        }
        // lastId holds the sequence number the next in-order byte carries; the first segment seen
        // starts the stream.
        if (stream.lastId == null) {
            stream.lastId = seq;
        }
        if (data.length > 0) {
            stream.values.put(seq, data);
            drainSegments(stream);
            // A gap that has not filled after this many segments never will: the stream goes on
            // from the first segment past it, and the bytes before it are dropped.
            if (stream.values.size() > MAX_PENDING_SEGMENTS) {
                long next = stream.lastId;
                int nearest = Integer.MAX_VALUE;
                for (Object key : stream.values.keySet()) {
                    int ahead = (int) ((Long) key - stream.lastId);
                    if (ahead < nearest) {
                        nearest = ahead;
                        next = (Long) key;
                    }
                }
                stream.lastId = next;
                stream.buffer = new byte[0];
                drainSegments(stream);
            }
            readFrames(stream, (streamId & 1L) == 1L, type);
        }
        if (fin) {
            streams.remove(streamId);
        }
    }

    /**
     * Takes one TCP segment that the PC link captured and feeds it to the same stream
     * reassembly as the tunnel's segments.
     */
    public void parsePcInject(int conn, int port, boolean out, long seq, byte[] payload) {
        appendStreamData(conn, streamKey(conn, port, out), false, seq, payload);
    }

    // Stream key: server port, connection number and direction in the lowest bit.
    private static long streamKey(int conn, int port, boolean out) {
        return ((long) port << 33) | ((long) conn << 1) | (out ? 1L : 0L);
    }

    // Moves every held segment that now lines up onto the buffer, cutting off bytes already taken.
    private static void drainSegments(FrameCache stream) {
        boolean moved;
        do {
            moved = false;
            Iterator<Map.Entry> entries = stream.values.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = entries.next();
                // Sequence numbers wrap at 32 bits, so the distance is taken as a signed int.
                int behind = (int) (stream.lastId - (Long) entry.getKey());
                if (behind < 0) {
                    continue;
                }
                entries.remove();
                byte[] segment = (byte[]) entry.getValue();
                if (behind < segment.length) {
                    byte[] buffer = Arrays.copyOf(stream.buffer, stream.buffer.length + segment.length - behind);
                    System.arraycopy(segment, behind, buffer, stream.buffer.length, segment.length - behind);
                    stream.buffer = buffer;
                    stream.sizeBytes += segment.length - behind;
                    stream.lastId = (stream.lastId + segment.length - behind) & 0xFFFFFFFFL;
                    moved = true;
                }
            }
        } while (moved);
    }

    /*
     * Cuts the stream's ordered bytes into packets. A framed packet is frameStart, the packet id
     * (4 bytes), the body length (4 bytes), the body and frameEnd; the unframed personal data
     * packet is the id, the length and the body with no markers. Numbers are little-endian. Bytes
     * that start neither are skipped one at a time; an incomplete packet waits for more bytes.
     */
    private void readFrames(FrameCache stream, boolean outbound, int conn) {
        byte[] start;
        byte[] end;
        long unframedId;
        synchronized (GameDataLoader.lock) {
            start = GameDataLoader.frameStart;
            end = GameDataLoader.frameEnd;
            unframedId = outbound ? -1L : GameDataLoader.personalDataId;
        }
        byte[] buffer = stream.buffer;
        int position = 0;
        while (buffer.length - position >= Math.max(start.length, 8)) {
            int head = position;
            boolean framed = startsWith(buffer, position, start);
            if (framed) {
                head += start.length;
                if (buffer.length - head < 8) {
                    break;
                }
            } else if ((AppDataUtils.readIntLeAt(head, buffer) & 0xFFFFFFFFL) != unframedId) {
                position++;
                continue;
            }
            long id = (AppDataUtils.readIntLeAt(head, buffer) & 0xFFFFFFFFL);
            int length = AppDataUtils.readIntLeAt(head + 4, buffer);
            if (length < 0 || length > MAX_PACKET_BYTES) {
                position++;
                continue;
            }
            int bodyEnd = head + 8 + length;
            if (buffer.length - bodyEnd < (framed ? end.length : 0)) {
                break;
            }
            if (framed && !startsWith(buffer, bodyEnd, end)) {
                position++;
                continue;
            }
            dispatchPacket(id, outbound, Arrays.copyOfRange(buffer, head + 8, bodyEnd), conn);
            position = framed ? bodyEnd + end.length : bodyEnd;
        }
        stream.buffer = position == 0 ? buffer : Arrays.copyOfRange(buffer, position, buffer.length);
    }

    private static boolean startsWith(byte[] data, int offset, byte[] marker) {
        if (marker.length == 0 || data.length - offset < marker.length) {
            return false;
        }
        for (int i = 0; i < marker.length; i++) {
            if (data[offset + i] != marker[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * Names a packet and passes its body on. The code shows no body layout for these packets, so
     * each uses the plainest one its readers' fields need, little-endian, strings as a 4-byte byte
     * length and UTF-16LE text (ByteBufferReader):
     * - CHANNEL_ShowDamageFloater_NTF: long attacker, long target, long damage, int flags
     *   (1 critical, 2 additional hit, 4 power, 8 fast, 16 damage over time).
     * - CHANNEL_HitPresentation_NTF: long attacker, long target, int skill id.
     * - REPLICATION_ActorAction_SetAction_Skill_REPL: long actor, int skill id.
     *   Both set the skill the actor's following damage is counted under.
     * - CHANNEL_MyCharacterPersonalData_NTF: the character record BinaryParser.parseFile reads. The
     *   hex id of its identity block is the account code and the short id before it the
     *   character's index (SnapshotManager, BattleItemGuard).
     * - CHANNEL_EnteringChannel_NTF: long channel session, string map code, then in a home the
     *   housing state AppDataUtils.parseHousingState reads (the studio's home layout).
     * - CHANNEL_AppearingCharacter_NTF: long actor, string character name.
     * - CHANNEL_AppearingAutomaton_NTF: long actor, long owner; its damage counts for the owner.
     * - CHANNEL_AppearingNPC_NTF: the entity record BinaryParser.parseFlagged reads, which the
     *   minimap takes as it is: the monster id as its actor type, the actor as its entity id, the
     *   position, the heading and the ids attached to it.
     * - REPLICATION_ActorBuff_Add_REPL and _Refresh_REPL: long actor, long buff id, int stack,
     *   int duration in ms, then optionally long source actor (the minimap's board marks);
     *   REPLICATION_ActorBuff_Expire_REPL: long actor, long buff id.
     * - REPLICATION_ActorBreak_BreakOccurred_REPL and _BreakEnded_REPL: long actor.
     * - REPLICATION_ActorAction_SetAction_REPL: long actor, int action id.
     * - CHANNEL_DisappearingChannelObject_NTF: long actor.
     * - The movement packets take the offsets MinimapTracker gives (trackMovement).
     * The code names no packet for the studio sections, the housing owner check, quests, missions
     * and purchases, so these take the plainest names their records imply:
     * - CHANNEL_MyCharacterPersonalDataSnapshot_NTF: int count, then per section a string name
     *   (the names AppDataUtils.parseStudioSection reads, and "ownership"), an int byte length and
     *   those bytes, for SnapshotManager.buildSnapshot.
     * - CHANNEL_HousingOwnership_NTF: int opcode and the payload SnapshotManager.receivePacket
     *   reads.
     * - CHANNEL_MyQuestState_NTF: int count, then per quest (Packet32Record) long instance id, long
     *   static id and int rewarded (0 or 1).
     * - CHANNEL_MyMissionState_NTF: int count, then per mission sheet (RewardClaimState) int sheet
     *   id, int current count and int reward received (0 or 1).
     * - CHANNEL_MyBuyState_NTF: int count, then per item (BuyRecord) string item code, int buy
     *   count and long last buy time in ms.
     * The chat packets take the layouts AppDataUtils.parseChatChannel reads, and
     * REPLICATION_Altering_UpdateQueues_REPL the one AppDataUtils.parseQueueUpdates reads. Of the
     * gathering packets AppDataUtils.isReplicationGatheringEvent names, the shortcut and auto-play
     * ones carry a gather shortcut key ("…_Gather_<name>_00") in ASCII among their bytes.
     * The combat packets all come from the server, so of the client to server packets only the
     * own movement is read.
     */
    private void dispatchPacket(long id, boolean outbound, byte[] body, int conn) {
        if (outbound) {
            trackMovement(id, true, body);
            return;
        }
        try {
            ByteBufferReader reader = new ByteBufferReader(body);
            if (id == GameDataLoader.damageFloaterId) {
                recordDamage(reader.readLong(), reader.readLong(), reader.readLong(), reader.readInt());
            } else if (id == GameDataLoader.hitPresentationId) {
                long attacker = reader.readLong();
                reader.readLong();
                actorSkills.put(attacker, reader.readInt());
            } else if (id == GameDataLoader.skillActionId) {
                long actor = reader.readLong();
                int skillId = reader.readInt();
                actorSkills.put(actor, skillId);
                trackAction(actor, skillId, skillName(skillId));
            } else if (id == GameDataLoader.personalDataId) {
                CombatStats character = BinaryParser.parseFile(body);
                if (character != null) {
                    activeCharacterKey.set(character.id);
                    selfName = character.title;
                    SnapshotManager.setCharacter(character.level, character.description, character.title);
                    // setCode clears the guard, so a measurement already running starts its fight anew.
                    itemGuard.setCode(character.description);
                    if (captureActive.get()) {
                        armItemGuard();
                    }
                    onCharacterData(character);
                    trackScope();
                    sendIdentityBroadcast();
                }
            } else if (id == GameDataLoader.enteringChannelId) {
                long session = reader.readLong();
                String mapCode = reader.readString();
                String mapName = GameDataLoader.getItemName(mapCode);
                mapSession = String.format(Locale.US, "%016X", session);
                selfMapName = mapName != null ? mapName : mapCode;
                mapPacketReceived = true;
                if (body.length > reader.position) {
                    onHomeEntered(Arrays.copyOfRange(body, reader.position, body.length));
                }
                onChannelEntered(mapCode);
                trackZone(mapCode);
                sendIdentityBroadcast();
            } else if (id == GameDataLoader.appearingCharacterId) {
                long actor = reader.readLong();
                String name = reader.readString();
                characterNames.put(actor, name);
                trackName(actor, name, true);
                if (actor != activeCharacterKey.get()) {
                    itemGuard.onEnemyTurnStart();
                    reportItemWarning();
                }
            } else if (id == GameDataLoader.appearingAutomatonId) {
                automatonOwners.put(reader.readLong(), reader.readLong());
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_AppearingNPC_NTF")) {
                EntityPosition npc = BinaryParser.parseFlagged(body);
                if (npc != null) {
                    String name;
                    synchronized (GameDataLoader.lock) {
                        name = (String) GameDataLoader.monsterNames.get(npc.actorType);
                    }
                    monsterNames.put(npc.entityId, name != null ? name : "");
                    trackEntity(name, body);
                }
            } else if (id == GameDataLoader.buffAddId || id == GameDataLoader.buffRefreshId) {
                long actor = reader.readLong();
                long buffId = reader.readLong();
                int stack = reader.readInt();
                int durationMs = reader.readInt();
                recordBuff(id == GameDataLoader.buffAddId ? 2 : 3, actor, buffId, stack, durationMs);
                onBuffUsed(actor, buffId, true);
                trackBuff(true, actor, buffId, durationMs, body.length - reader.position >= 8 ? reader.readLong() : 0L, body);
            } else if (id == GameDataLoader.buffExpireId) {
                long actor = reader.readLong();
                long buffId = reader.readLong();
                recordBuff(4, actor, buffId, 0, 0);
                onBuffUsed(actor, buffId, false);
                trackBuff(false, actor, buffId, 0, 0L, body);
            } else if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakOccurred_REPL")
                    || GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakEnded_REPL")) {
                long actor = reader.readLong();
                boolean occurred = GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakOccurred_REPL");
                if (captureActive.get()) {
                    combatLog.addTimedBuff(System.currentTimeMillis(), actor, occurred);
                }
            } else if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorAction_SetAction_REPL")) {
                trackAction(reader.readLong(), reader.readInt(), "");
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_DisappearingChannelObject_NTF")) {
                trackRemoval(reader.readLong());
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_MyCharacterPersonalDataSnapshot_NTF")) {
                LinkedHashMap<String, byte[]> sections = new LinkedHashMap<>();
                for (int count = reader.readInt(); count > 0; count--) {
                    String name = reader.readString();
                    int start = reader.position + 4;
                    reader.skip(reader.readInt());
                    sections.put(name, Arrays.copyOfRange(body, start, reader.position));
                }
                SnapshotManager.INSTANCE.buildSnapshot(SnapshotManager.accountCode, SnapshotManager.characterIndex, sections);
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_HousingOwnership_NTF")) {
                SnapshotManager.receivePacket(reader.readInt(), Arrays.copyOfRange(body, 4, body.length));
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_MyQuestState_NTF")) {
                ArrayList<Packet32Record> quests = new ArrayList<>();
                for (int count = reader.readInt(); count > 0; count--) {
                    int start = reader.position;
                    long instanceId = reader.readLong();
                    long staticId = reader.readLong();
                    boolean rewarded = reader.readInt() != 0;
                    quests.add(new Packet32Record(reader.position - start, instanceId, staticId, rewarded));
                }
                onQuestState(quests);
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_MyMissionState_NTF")) {
                ArrayList<RewardClaimState> missions = new ArrayList<>();
                for (int count = reader.readInt(); count > 0; count--) {
                    missions.add(new RewardClaimState(reader.readInt(), reader.readInt(), reader.readInt() != 0));
                }
                onMissionState(missions);
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_MyBuyState_NTF")) {
                int count = reader.readInt();
                ArrayList<BuyRecord> entries = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String itemCode = reader.readString();
                    entries.add(new BuyRecord(reader.readInt(), reader.readLong(), itemCode));
                }
                onBuyState(new BuyState(count, reader.position, entries));
            } else if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_Altering_UpdateQueues_REPL")) {
                // A truncated update parses to null and is dropped.
                ArrayList<IdWithMembers> queues = AppDataUtils.parseQueueUpdates(id, body);
                if (queues != null) {
                    onQueueUpdates(queues);
                }
            } else if (AppDataUtils.isReplicationGatheringEvent(id)) {
                onGatheringEvent(id, body);
            } else {
                ArrayList<CharacterInfo> chat = AppDataUtils.parseChatChannel(id, body);
                if (chat != null) {
                    onChatLines(chat);
                } else {
                    trackMovement(id, false, body);
                }
            }
        } catch (RuntimeException error) {
            appendLog("packet " + id + " conn=" + conn + " " + error.getClass().getSimpleName());
        }
    }

    // Counts one hit while the measurement runs, with the same rules as BuffLog's report: a
    // damage-over-time hit adds to the totals but not to the user and target hit counters, and
    // its flags count nowhere.
    private void recordDamage(long attacker, long target, long damage, int flags) {
        Long owner = automatonOwners.get(attacker);
        if (owner != null) {
            attacker = owner;
        }
        // Damage monsters deal is not anyone's DPS.
        if (monsterNames.containsKey(attacker)) {
            return;
        }
        itemGuard.onAttack(attacker, activeCharacterKey.get(), target);
        reportItemWarning();
        boolean isDot = (flags & 16) != 0;
        boolean crit = (flags & 1) != 0;
        boolean addHit = (flags & 2) != 0;
        boolean power = (flags & 4) != 0;
        boolean fast = (flags & 8) != 0;
        Integer skill = actorSkills.get(attacker);
        int skillId = skill != null ? skill : 0;
        queueRelayHit(attacker, target, damage, flags, skillId);
        String skillName = skillName(skillId);
        long now = System.currentTimeMillis();
        synchronized (statsLock) {
            if (!captureActive.get() || timerExpiredLocked(now)) {
                return;
            }
            if (statsStartedAt == 0L) {
                statsStartedAt = now;
            }
            combatLog.add(new RawEvent(now, 1, attacker, target, damage, skillName.isEmpty() ? String.valueOf(skillId) : skillName,
                    0L, "", 0, crit, addHit, power, fast, isDot, 0));
            int[] parts = {1, !isDot && crit ? 1 : 0, !isDot && addHit ? 1 : 0, !isDot && power ? 1 : 0, !isDot && fast ? 1 : 0};
            accumulator(userDamage, attacker).add(damage, parts, !isDot);
            accumulator(targetDamage, target).add(damage, parts, !isDot);
            SkillKey key = new SkillKey(skillId, attacker, 0L, isDot);
            SkillTotals totals = skillDamage.get(key);
            if (totals == null) {
                totals = new SkillTotals();
                skillDamage.put(key, totals);
            }
            totals.add(damage, parts);
        }
    }

    // Keeps the buffs seen on the own character (on everyone while it is unknown); kind is 2 add,
    // 3 refresh and 4 expire, as in BuffLog.
    private void recordBuff(int kind, long actor, long buffId, int stack, int durationMs) {
        String name;
        synchronized (GameDataLoader.lock) {
            name = (String) GameDataLoader.buffNames.get(buffId);
        }
        if (name == null) {
            name = "";
        }
        long now = System.currentTimeMillis();
        synchronized (statsLock) {
            if (captureActive.get()) {
                combatLog.add(new RawEvent(now, kind, actor, 0L, 0L, "", buffId, name, stack, false, false, false, false, false, 0));
            }
            if (!isFocus(actor)) {
                return;
            }
            BuffView view = buffViews.get(buffId);
            if (view == null) {
                view = new BuffView();
                view.buffId = buffId;
                buffViews.put(buffId, view);
            }
            view.name = name.isEmpty() ? String.valueOf(buffId) : name;
            view.lastSeenMs = now;
            view.active = kind != 4;
            if (kind == 4) {
                buffSpans.remove(buffId);
            } else {
                view.stackCountText = stack > 0 ? String.valueOf(stack) : "";
                buffSpans.put(buffId, new long[]{now, now + Math.max(0, durationMs)});
            }
        }
    }

    private static StatAccumulator accumulator(HashMap<Long, StatAccumulator> map, long id) {
        StatAccumulator stats = map.get(id);
        if (stats == null) {
            stats = new StatAccumulator();
            map.put(id, stats);
        }
        return stats;
    }

    private static String skillName(int skillId) {
        synchronized (GameDataLoader.lock) {
            String name = (String) GameDataLoader.skillNames.get((long) skillId);
            return name != null ? name : "";
        }
    }

    // The figures shown are the own character's, or everyone's while it is unknown.
    private boolean isFocus(long actor) {
        long self = activeCharacterKey.get();
        return self <= 0L || actor == self;
    }

    private long elapsedLocked(long now) {
        long elapsed = statsElapsedBase + (captureActive.get() && statsStartedAt > 0L ? now - statsStartedAt : 0L);
        return statsTimed ? Math.min(elapsed, TIMER_MS) : elapsed;
    }

    private boolean timerExpiredLocked(long now) {
        if (statsTimed && captureActive.get() && elapsedLocked(now) >= TIMER_MS) {
            stopStatsLocked(now);
            return true;
        }
        return false;
    }

    private void stopStatsLocked(long now) {
        if (captureActive.get()) {
            measurementEnded = true;
            measurementTimed = statsTimed;
            itemGuard.resetTurn();
        }
        statsElapsedBase = elapsedLocked(now);
        statsStartedAt = 0L;
        statsTimed = false;
        captureActive.set(false);
    }

    private void resetStatsLocked() {
        userDamage.clear();
        targetDamage.clear();
        skillDamage.clear();
        combatLog.clear();
        statsElapsedBase = 0L;
        statsStartedAt = 0L;
    }

    // Sends the DPS broadcast: the flags, the measured figures and the identity.
    private void sendDpsBroadcast() {
        Intent intent = new Intent("com.m1i.lli.action.DPS").setPackage(getPackageName());
        long now = System.currentTimeMillis();
        try {
            synchronized (statsLock) {
                timerExpiredLocked(now);
                long elapsed = elapsedLocked(now);
                StatAccumulator focus = new StatAccumulator();
                JSONArray users = new JSONArray();
                long self = activeCharacterKey.get();
                for (Map.Entry<Long, StatAccumulator> entry : userDamage.entrySet()) {
                    long id = entry.getKey();
                    StatAccumulator stats = entry.getValue();
                    users.put(new JSONObject().put("targetId", id).put("name", resolveDisplayName(id))
                            .put("bucketDps", perSecond(stats.total, elapsed)).put("totalDamage", stats.total)
                            .put("isSelf", id == self ? 1 : 0));
                    if (isShown(id)) {
                        focus.add(stats.total, stats.buckets, true);
                    }
                }
                ArrayList<Map.Entry<Long, StatAccumulator>> targets = new ArrayList<>(targetDamage.entrySet());
                targets.sort((left, right) -> Long.compare(right.getValue().total, left.getValue().total));
                JSONArray monsters = new JSONArray();
                for (Map.Entry<Long, StatAccumulator> entry : targets) {
                    long id = entry.getKey();
                    monsters.put(new JSONObject().put("targetId", id).put("name", resolveDisplayName(id))
                            .put("bucketDps", perSecond(entry.getValue().total, elapsed))
                            .put("totalDamage", entry.getValue().total));
                }
                // One row per skill and dot flag, summed over the shown characters.
                HashMap<SkillKey, SkillTotals> merged = new HashMap<>();
                for (Map.Entry<SkillKey, SkillTotals> entry : skillDamage.entrySet()) {
                    SkillKey key = entry.getKey();
                    if (isShown(key.userId)) {
                        SkillKey row = new SkillKey(key.skillIndex, 0L, 0L, key.isDot);
                        SkillTotals totals = merged.get(row);
                        if (totals == null) {
                            totals = new SkillTotals();
                            merged.put(row, totals);
                        }
                        totals.addAll(entry.getValue());
                    }
                }
                ArrayList<Map.Entry<SkillKey, SkillTotals>> rows = new ArrayList<>(merged.entrySet());
                rows.sort((left, right) -> Long.compare(right.getValue().stats.total, left.getValue().stats.total));
                JSONArray skills = new JSONArray();
                for (Map.Entry<SkillKey, SkillTotals> entry : rows.subList(0, Math.min(120, rows.size()))) {
                    SkillKey key = entry.getKey();
                    SkillTotals totals = entry.getValue();
                    int[] counts = totals.stats.buckets;
                    JSONObject skill = new JSONObject();
                    String name = skillName(key.skillIndex);
                    if (!name.isEmpty()) {
                        skill.put("skillName", name);
                    }
                    skills.put(skill.put("skillKey", String.valueOf(key.skillIndex)).put("skillId", key.skillIndex)
                            .put("isDot", key.isDot ? 1 : 0).put("totalDamage", totals.stats.total)
                            .put("hitCount", counts[0]).put("critCount", counts[1]).put("addCount", counts[2])
                            .put("powerCount", counts[3]).put("fastCount", counts[4])
                            .put("minDamage", counts[0] > 0 ? totals.minDamage : 0L).put("maxDamage", totals.maxDamage));
                }
                ArrayList<BuffView> views = new ArrayList<>(buffViews.values());
                for (BuffView view : views) {
                    view.registered = false;
                    for (BuffConfig config : buffItems) {
                        view.registered |= config.buffId == view.buffId && appliesToSelf(config);
                    }
                    long[] span = buffSpans.get(view.buffId);
                    long remaining = view.active && span != null ? Math.max(0L, span[1] - now) : 0L;
                    view.remainingText = remaining > 0L ? (remaining + 999L) / 1000L + "s" : "-";
                    view.progress = remaining > 0L ? (double) remaining / (span[1] - span[0]) : 0.0D;
                }
                views.sort(new MultiComparator(3));
                JSONArray buffs = new JSONArray();
                for (BuffView view : views.subList(0, Math.min(100, views.size()))) {
                    buffs.put(view.toJson());
                }
                intent.putExtra("dps_total_damage", focus.total);
                intent.putExtra("dps_elapsed_ms", elapsed);
                intent.putExtra("dps_hit_count", (long) focus.buckets[0]);
                intent.putExtra("dps_crit_count", (long) focus.buckets[1]);
                intent.putExtra("dps_add_count", (long) focus.buckets[2]);
                intent.putExtra("dps_power_count", (long) focus.buckets[3]);
                intent.putExtra("dps_fast_count", (long) focus.buckets[4]);
                intent.putExtra("user_targets_json", users.toString());
                intent.putExtra("monster_targets_json", monsters.toString());
                intent.putExtra("skill_stats_json", skills.toString());
                intent.putExtra("buff_stats_json", buffs.toString());
            }
        } catch (JSONException error) {
            appendLog("dps broadcast " + error.getMessage());
        }
        intent.putExtra("dps_snapshot_busy", dpsSnapshotBusy.get());
        intent.putExtra("active", running.get());
        intent.putExtra("stats_active", captureActive.get());
        intent.putExtra("party_share_enabled", partyShareEnabled);
        putOverlayState(intent);
        putIdentity(intent);
        sendBroadcast(intent);
        autoUploadIfEnded();
    }

    // Sends the IDENTITY broadcast, which carries the identity extras only.
    private void sendIdentityBroadcast() {
        Intent intent = new Intent("com.m1i.lli.action.IDENTITY").setPackage(getPackageName());
        putIdentity(intent);
        sendBroadcast(intent);
    }

    private void putIdentity(Intent intent) {
        intent.putExtra("self_name", selfName);
        intent.putExtra("self_map", selfMapName);
        intent.putExtra("self_session", mapSession != null ? mapSession : "");
        intent.putExtra("self_map_packet_rx", mapPacketReceived);
        intent.putExtra("homework_changes_json", homeworkChangesJson);
    }

    private static long perSecond(long total, long elapsedMs) {
        return elapsedMs > 0L ? total * 1000L / elapsedMs : 0L;
    }

    // Goes foreground, opens the tunnel and starts the reader and the periodic DPS broadcast.
    private void startTunnel() {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (running.get()) {
            return;
        }
        long generation = sessionGeneration.incrementAndGet();
        sessionId.set(generation);
        // Streams of an earlier capture are dropped on the parser thread that owns them.
        parserExecutor.execute(streams::clear);
        ParcelFileDescriptor established = null;
        try {
            established = new Builder().setSession(UiStrings.lookup("레이 Mini")).addAddress(TUNNEL_ADDRESS, 32)
                    .addRoute("0.0.0.0", 0).establish();
        } catch (RuntimeException | LinkageError error) {
            appendLog("tunnel not established: " + error.getClass().getSimpleName());
        }
        tunnel = established;
        running.set(true);
        ParcelFileDescriptor source = established;
        readerThread = new Thread(() -> readPackets(source, generation), "capture-reader");
        readerThread.start();
        broadcastTask = scheduler.scheduleAtFixedRate(this::sendDpsBroadcast, 1L, 1L, TimeUnit.SECONDS);
        sendDpsBroadcast();
    }

    // Stops the reader, closes the tunnel and leaves the foreground.
    private void stopTunnel() {
        if (!running.getAndSet(false)) {
            return;
        }
        if (broadcastTask != null) {
            broadcastTask.cancel(false);
        }
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException error) {
                appendLog("tunnel close " + error.getMessage());
            }
            tunnel = null;
        }
        readerThread.interrupt();
        stopForeground(STOP_FOREGROUND_REMOVE);
        sendDpsBroadcast();
    }

    private Notification buildNotification() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, UiStrings.lookup("모비레이 알림"), NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent(this, CaptureService.class).setAction("com.m1i.lli.action.STOP");
        PendingIntent stopIntent = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(UiStrings.lookup("레이 Mini"))
                .setContentText(UiStrings.lookup("캡처 진행중"))
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, UiStrings.lookup("캡쳐 중지"), stopIntent).build())
                .build();
    }

    // Reader thread: one IPv4 packet per tunnel read, or per record of the replay file standing in
    // for the tunnel (see the header comment), until the capture stops.
    private void readPackets(ParcelFileDescriptor source, long generation) {
        HashMap<Long, Integer> connections = new HashMap<>();
        try {
            if (source != null) {
                FileInputStream input = new FileInputStream(source.getFileDescriptor());
                byte[] packet = new byte[32767];
                int length;
                while (isCurrent(generation) && (length = input.read(packet)) >= 0) {
                    readIpPacket(packet, length, connections, generation);
                }
                return;
            }
            String replay = System.getProperty("lli.replay");
            if (replay == null) {
                appendLog("no tunnel and no lli.replay file");
                return;
            }
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(replay)))) {
                while (isCurrent(generation)) {
                    int delayMs;
                    try {
                        delayMs = input.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    byte[] packet = new byte[input.readInt()];
                    input.readFully(packet);
                    Thread.sleep(delayMs);
                    readIpPacket(packet, packet.length, connections, generation);
                }
            }
            appendLog("replay finished: " + replay);
        } catch (IOException | InterruptedException | RuntimeException error) {
            if (isCurrent(generation)) {
                appendLog("capture reader stopped: " + error.getClass().getSimpleName());
            }
        }
    }

    private boolean isCurrent(long generation) {
        return running.get() && sessionGeneration.get() == generation;
    }

    /*
     * Reads one IPv4 packet and hands a TCP segment's payload on to the parser thread. SYN moves
     * the stream's start past itself, and FIN or RST ends the stream. Connections are numbered in
     * the order they are first seen; fragments and other protocols are not read.
     */
    private void readIpPacket(byte[] packet, int length, HashMap<Long, Integer> connections, long generation) {
        if (length < 20 || (packet[0] >> 4 & 15) != 4 || packet[9] != 6) {
            return;
        }
        int tcp = (packet[0] & 15) * 4;
        int total = Math.min(length, readUInt16(packet, 2));
        if ((readUInt16(packet, 6) & 0x3FFF) != 0 || total < tcp + 20) {
            return;
        }
        int source = readInt32BigEndian(packet, 12);
        int destination = readInt32BigEndian(packet, 16);
        boolean outbound = source == TUNNEL_ADDRESS_BITS;
        int localPort = readUInt16(packet, outbound ? tcp : tcp + 2);
        int remotePort = readUInt16(packet, outbound ? tcp + 2 : tcp);
        long remote = (outbound ? destination : source) & 0xFFFFFFFFL;
        long connectionKey = remote << 32 | (long) remotePort << 16 | localPort;
        Integer conn = connections.get(connectionKey);
        if (conn == null) {
            conn = connections.size() + 1;
            connections.put(connectionKey, conn);
        }
        long seq = readInt32BigEndian(packet, tcp + 4) & 0xFFFFFFFFL;
        int flags = packet[tcp + 13] & 255;
        boolean syn = (flags & 2) != 0;
        boolean fin = (flags & 5) != 0;
        if (syn) {
            seq = (seq + 1L) & 0xFFFFFFFFL;
        }
        int dataStart = Math.min(total, tcp + (packet[tcp + 12] >> 4 & 15) * 4);
        byte[] payload = Arrays.copyOfRange(packet, dataStart, total);
        if (payload.length == 0 && !syn && !fin) {
            return;
        }
        parserExecutor.execute(new ChunkSendTask(this, generation, conn, new PayloadChunk(streamKey(conn, remotePort, outbound)),
                fin, seq, payload));
    }

    private static int readUInt16(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | (data[offset + 1] & 255);
    }

    private static int readInt32BigEndian(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
                | (data[offset + 3] & 255);
    }

    // One skill's running totals: the hit counters BuffLog's report uses plus the smallest and
    // largest hit.
    private static final class SkillTotals {
        final StatAccumulator stats = new StatAccumulator();
        long minDamage = Long.MAX_VALUE;
        long maxDamage;

        void add(long damage, int[] parts) {
            stats.add(damage, parts, true);
            minDamage = Math.min(minDamage, damage);
            maxDamage = Math.max(maxDamage, damage);
        }

        void addAll(SkillTotals other) {
            stats.add(other.stats.total, other.stats.buckets, true);
            minDamage = Math.min(minDamage, other.minDamage);
            maxDamage = Math.max(maxDamage, other.maxDamage);
        }
    }

    // ---- Overlays: stats, buff and minimap windows ----

    /*
     * The stats, buff and minimap windows. OverlayTask shows and hides them on mainHandler and
     * caches their views in the public fields below; the members here keep their settings (the
     * "laymini_overlay" preferences for the stats and minimap windows, the buff preferences for the
     * buff window), fill them from the measurement, the buff timers and the minimap tracker, and
     * run their 10-second auto-hide timers. Window positions are saved after each drag.
     */

    private static final String OVERLAY_PREFS = "laymini_overlay";
    // The overlay_show_* keys, in the order of overlayShowFlags().
    private static final String[] OVERLAY_SHOW_KEYS = {"overlay_show_total", "overlay_show_time", "overlay_show_crit",
            "overlay_show_add", "overlay_show_power", "overlay_show_fast", "overlay_show_awakening",
            "overlay_show_monster_info", "overlay_show_monster_health", "overlay_show_monster_break"};
    // Any OverlayTask id without a case of its own shows the buff window.
    private static final int SHOW_BUFF_TASK = 21;
    // The buff monitor's awakening entry; AppDataUtils.mergeBuffItems files every awakening buff
    // (BuffTracker.isKnownOrSpecial) under it.
    private static final long AWAKENING_BUFF_ID = 315606915L;
    private static final int AWAKENING_ON_COLOR = 0xFF7DB9FF;
    private static final int AWAKENING_OFF_COLOR = 0xFF8A8F98;
    private static final int AWAKENING_READY_COLOR = 0xFF7CF29A;

    /** Posts every overlay show and hide, the tickers and the UI tasks. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Adds, updates and removes the overlay windows; OverlayTask fetches it on first use. */
    public WindowManager windowManager;
    /** Ticker shared by the stats and buff windows; each step refreshes their contents. */
    public final OverlayTicker overlayTicker = new OverlayTicker(mainHandler, this::refreshOverlayContents, 500L);
    /** The minimap window's ticker; each step redraws the minimap. */
    public final OverlayTicker miniMapTicker = new OverlayTicker(mainHandler, this::refreshMiniMap, 1000L);
    /** Hides the stats window's bottom actions 10 s after the last touch (OverlayTask 5). */
    public final OverlayTask statsActionsHideTask = new OverlayTask(this, 5);
    /** Hides the buff window's title bar and bottom actions 10 s after they were shown (task 6). */
    public final OverlayTask buffChromeHideTask = new OverlayTask(this, 6);
    /** Hides the minimap chrome 10 s after the last touch (OverlayTask 7). */
    public final OverlayTask minimapChromeHideTask = new OverlayTask(this, 7);
    /** Set while miniMapTask is queued. */
    public volatile boolean miniMapTaskScheduled;
    /** A minimap redraw queued after packets changed the tracker; CaptureClickListener 9 cancels it. */
    public final Runnable miniMapTask = () -> {
        this.miniMapTaskScheduled = false;
        refreshMiniMap();
    };

    /** Set while the stats window is shown. */
    public final AtomicBoolean statsOverlayShown = new AtomicBoolean(false);
    /** The stats window is collapsed to its icon. */
    public final AtomicBoolean statsOverlayCollapsed = new AtomicBoolean(false);
    /** The stats window's controls row is hidden. */
    public final AtomicBoolean statsControlsHidden = new AtomicBoolean(false);
    /** Compact mode of the stats window (overlay_compact_mode). */
    public final AtomicBoolean compactMode = new AtomicBoolean(false);
    /** The stats window's items, overlay_show_total to overlay_show_monster_break. */
    public final AtomicBoolean overlayShowTotal = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowTime = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowCrit = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowAdd = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowPower = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowFast = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowAwakening = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowMonsterInfo = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowMonsterHealth = new AtomicBoolean(true);
    public final AtomicBoolean overlayShowMonsterBreak = new AtomicBoolean(true);
    /** The stats window's bottom actions are shown; OverlayTask 5 hides them. */
    public boolean statsActionsVisible = true;
    /** Stats window width, x and y in pixels (0 for none saved). */
    public int statsOverlayWidth;
    public int statsOverlayX;
    public int statsOverlayY;
    /** Stats window background opacity in percent. */
    public int statsOverlayOpacity = 100;
    /** Text scale of the stats window (its width over 260 dp) and the text-size factor on it. */
    public float statsTextScale = 1F;
    public float statsTextSizeFactor = 1F;

    /** Set while the buff window is shown. */
    public final AtomicBoolean buffOverlayEnabled = new AtomicBoolean(false);
    /** The buff window is collapsed to its icon. */
    public final AtomicBoolean buffOverlayCollapsed = new AtomicBoolean(false);
    /** The buff window's title bar and bottom actions are shown; OverlayTask 6 hides them. */
    public boolean buffChromeVisible = true;
    /** Time of the previous tap on the buff window for DoubleTapTouchListener, 0 for none. */
    public long buffLastTapTime;
    /** Buff window width, x, y and card area height in pixels (0 for none saved). */
    public int buffOverlayWidth;
    public int buffOverlayX;
    public int buffOverlayY;
    public int buffOverlayHeight;
    /** The buff settings: opacity, layout mode ("horizontal" or "vertical"), card sizes, rows. */
    public int buffOpacity = 100;
    public String buffOverlayLayoutMode = "vertical";
    public int buffOverlayRowHeightDp = 42;
    public int buffOverlayItemsPerRow = 1;
    public int buffOverlayCellWidthDp = 112;
    public int buffOverlayHorizontalRows = 1;
    public boolean buffOverlayHideInactive;
    // The buff monitor's registered buffs and display settings, read by buildBuffCards.
    private volatile ArrayList<BuffConfig> buffItems = new ArrayList<>();
    private volatile boolean buffShowOthers;
    private volatile boolean buffShowRegisteredAlways = true;
    // Guarded by statsLock: the own awakening buffs' on and cooldown timers, whether one was seen,
    // and when each own buff last started.
    private final BuffTracker awakeningTimers = new BuffTracker();
    private boolean awakeningSeen;
    private final HashMap<Long, Long> buffStarts = new HashMap<>();

    /** Set while the minimap window is shown. */
    public final AtomicBoolean minimapOverlayEnabled = new AtomicBoolean(false);
    /** The minimap window is collapsed to its icon. */
    public final AtomicBoolean minimapCollapsed = new AtomicBoolean(false);
    /** The minimap follows the own character. */
    public final AtomicBoolean minimapFollowSelf = new AtomicBoolean(true);
    /** Keeps the minimap chrome from hiding by itself. */
    public final AtomicBoolean chromeLocked = new AtomicBoolean(false);
    /** The minimap chrome (title bar, controls, resize handle) is shown; OverlayTask 7 hides it. */
    public boolean minimapChromeVisible = true;
    /** Minimap window width, height, x and y in pixels (0 for none saved). */
    public int minimapOverlayWidth;
    public int minimapOverlayHeight;
    public int minimapOverlayX;
    public int minimapOverlayY;
    /** Minimap window and map image opacity in percent. */
    public int minimapOverlayOpacity = 100;
    public int minimapMapOpacity = 70;
    /** Minimap zoom. */
    public float minimapZoomScale = 1F;
    /** The minimap window's layout, kept while it is shown. */
    public WindowManager.LayoutParams overlayLayoutParams;
    /** The minimap board and landmark tracker the packets feed; made in onCreate. */
    public MinimapTracker minimapTracker;
    // The minimap settings minimap_show_self_only, _imp_orb, _bird_nest, _cat_event,
    // _waterway_symbol and _waterway_tictactoe.
    private volatile boolean minimapSelfOnly;
    private volatile boolean minimapShowImp = true;
    private volatile boolean minimapShowBird = true;
    private volatile boolean minimapShowCat = true;
    private volatile boolean minimapShowSymbols = true;
    private volatile boolean minimapShowBoard = true;

    /** overlay_buff: the root and its parts (ids buffOverlay*), while the buff window is shown. */
    public View buffRoot;
    public View buffBody; // Body
    public TextView buffCollapsedIcon; // Collapsed
    public TextView buffChromeHandle; // ChromeHandle
    public View buffTitleBar; // TitleBar
    public TextView summaryText; // Summary
    public Button buffCollapseButton; // CollapseButton
    public ScrollView buffVerticalScroll; // VerticalScroll
    public HorizontalScrollView cardScroller; // HorizontalScroll
    public LinearLayout buffVerticalList; // List
    public LinearLayout buffHorizontalList; // HorizontalList
    public View buffBottomActions; // BottomActions
    public TextView buffToggleAllBar; // ToggleAllBar
    public View buffResizeHandle; // ResizeHandle

    /** overlay_minimap: the root and its parts (ids minimapOverlay*), while the minimap is shown. */
    public View minimapRoot;
    public View minimapBody; // Body
    public TextView minimapCollapsedIcon; // Collapsed
    public View minimapTitleBar; // TitleBar
    public View minimapControls; // Controls
    public Button minimapHideButton; // HideButton
    public Button minimapCollapseButton; // CollapseButton
    public Button minimapZoomOutButton; // ZoomOutButton
    public Button minimapZoomInButton; // ZoomInButton
    public Button minimapPinButton; // PinButton
    public Button minimapCenterButton; // CenterButton
    public MiniMapOverlayView miniMapView; // Canvas
    public View minimapResizeHandle; // ResizeHandle

    /** overlay_stats: the root and its parts (ids overlay*), while the stats window is shown. */
    public View headerView2;
    public View footerView; // TopDrag
    public View compactRowView; // Body
    public View barContainer; // CompactCard
    public View addRowView; // CardDps
    public View helpView; // CardTotalTime
    public View buttonRowView; // CardRates
    public View bodyRowView; // CardMonster
    public View closeView; // BottomActions
    public View dividerView; // ClassicBlockTotal
    public View detailView; // ClassicBlockTime
    public View headerView3; // ClassicTotalTimeDivider
    public View badgeView; // ClassicBlockCrit
    public View headerView4; // ClassicBlockAdd
    public View closeView2; // ClassicBlockPower
    public View headerView5; // ClassicBlockFast
    public View panelView; // CompactBlockTotal
    public View contentView; // CompactBlockTime
    public View closeView3; // CompactBlockCrit
    public View dividerView2; // CompactBlockAdd
    public View rootContentView; // CompactBlockPower
    public View buffView; // CompactBlockFast
    public View iconView; // CompactBlockAwakening
    public View footerView2; // CollapsedIcon
    public TextView countText3; // ToggleControlsBar
    public TextView titleText; // ToggleAllBar
    public View cardSlot; // Controls
    public Button minimizeButton; // ExpandButton
    public Button closeButton2; // BtnStatsToggle
    public TextView playerNameLabel; // Title
    public TextView timeText; // LabelDps
    public TextView statsAwakeningState; // AwakeningState
    public TextView labelText; // LabelTotal
    public TextView timeText2; // LabelTime
    public TextView critLabel; // LabelCrit
    public TextView buffLabel; // LabelAdd
    public TextView minimapCountText; // LabelPower
    public TextView subtitleLabel; // LabelFast
    public TextView statsDpsText; // TextDps
    public TextView statsDpsSubText; // TextDpsSub
    public TextView totalValueText; // TextTotal
    public TextView totalSubText; // TextTotalSub
    public TextView statsTimeText; // TextTime
    public TextView statsCritText; // TextCrit
    public TextView statsAddText; // TextAdd
    public TextView powerValueText; // TextPower
    public TextView statsFastText; // TextFast
    public View dpsGaugeFill; // DpsGaugeFill
    public View dpsRowView; // MonsterHealthBlock
    public View awakeningRowView; // MonsterBreakBlock
    public View monsterBreakGaugeFill; // MonsterBreakGaugeFill
    public View headerView; // MonsterCurrentHealthSegment
    public View clearView; // MonsterSelfDamageSegment
    public View exportView; // MonsterOtherDamageSegment
    public View copyView; // MonsterHealthRemainderSegment
    public View monsterBreakSegment; // MonsterBreakSegment
    public View monsterBreakRemainderSegment; // MonsterBreakRemainderSegment
    public TextView monsterNameText; // TextMonsterName
    public TextView monsterHealthPercentText; // TextMonsterHealthPercent
    public TextView monsterHealthText; // TextMonsterHealth
    public TextView monsterDamageText; // TextMonsterDamage
    public TextView monsterBreakText; // TextMonsterBreak
    public TextView compactDpsText; // CompactDps
    public TextView compactAwakeningText; // CompactAwakening
    public TextView compactTotalText; // CompactTotal
    public TextView compactTimeText; // CompactTime
    public TextView compactCritText; // CompactCrit
    public TextView compactAddText; // CompactAdd
    public TextView compactPowerText; // CompactPower
    public TextView compactFastText; // CompactFast
    public View compactGaugeFill; // CompactGaugeFill

    /** Opacity pct percent (clamped to 10..100) for a window's background. */
    public static void setBackgroundOpacity(View root, int pct) {
        Drawable background = root.getBackground();
        if (background != null) {
            background.mutate().setAlpha(Math.round(clampPercent(pct) * 255 / 100F));
        }
    }

    /** A percentage clamped to 10..100. */
    public static int clampPercent(int pct) {
        return Prefs.clamp(pct, 10, 100);
    }

    /** A value clamped to 0..1. */
    public static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Sets the largest text size from maxSp down to minSp, in steps of 1 sp, at which the text
     * fits the view's width; before the view is laid out that is maxSp.
     */
    public static void applyAutoTextSize(TextView view, float minSp, float maxSp) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        String text = String.valueOf(view.getText());
        TextPaint paint = new TextPaint(view.getPaint());
        float scaledDensity = view.getResources().getDisplayMetrics().scaledDensity;
        float size = maxSp;
        while (width > 0 && size > minSp) {
            paint.setTextSize(size * scaledDensity);
            if (paint.measureText(text) <= width) {
                break;
            }
            size -= 1F;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(minSp, size));
    }

    /** Saves the buff window's position after a drag. */
    public static void saveBuffOverlayPosition(CaptureService service, WindowManager.LayoutParams params) {
        service.buffOverlayX = params.x;
        service.buffOverlayY = params.y;
        AppDataUtils.getBuffPreferences(service).edit().putInt("buff_overlay_x", params.x).putInt("buff_overlay_y", params.y)
                .apply();
    }

    /** Saves the minimap window's position after a drag. */
    public static void saveMinimapPosition(CaptureService service, WindowManager.LayoutParams params) {
        service.minimapOverlayX = params.x;
        service.minimapOverlayY = params.y;
        service.getSharedPreferences(OVERLAY_PREFS, 0).edit().putInt("minimap_overlay_x", params.x)
                .putInt("minimap_overlay_y", params.y).apply();
    }

    /** Saves the stats window's position and its expanded width after a drag or a resize. */
    public static void saveStatsOverlayPosition(CaptureService service, WindowManager.LayoutParams params) {
        service.statsOverlayX = params.x;
        service.statsOverlayY = params.y;
        service.getSharedPreferences(OVERLAY_PREFS, 0).edit().putInt("overlay_x", params.x).putInt("overlay_y", params.y)
                .putInt("overlay_width", service.statsOverlayWidth).apply();
    }

    /** dp in pixels. */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** A stats window width clamped to 140 dp .. 96% of the screen width. */
    public int clampSize(int px) {
        int min = dpToPx(140);
        return Math.max(min, Math.min(Math.max(min, (int) (getResources().getDisplayMetrics().widthPixels * 0.96F)), px));
    }

    /** Lets a double tap on the view bring back the buff window's title bar (null is skipped). */
    public void attachDragListener(View view) {
        if (view != null) {
            view.setOnTouchListener(new DoubleTapTouchListener(this, ViewConfiguration.get(this).getScaledTouchSlop()));
        }
    }

    /** Lets the view drag the stats window; a tap without a drag runs tap when it is not null. */
    public void attachDragHandler(View view, WindowManager.LayoutParams params, Runnable tap) {
        if (view != null) {
            view.setOnTouchListener(new OverlayDragListener(this, params, ViewConfiguration.get(this).getScaledTouchSlop(), tap, 2));
        }
    }

    /** Sends the DPS broadcast, which carries the windows' state, after a window was shown or hidden. */
    public void applyOverlayState(boolean broadcast) {
        if (broadcast) {
            sendDpsBroadcast();
        }
    }

    /** Posts OverlayTask 2, which shows the stats window. */
    public void showOverlay() {
        mainHandler.post(new OverlayTask(this, 2));
    }

    /** Posts OverlayTask 4, which applies the stats window's collapsed, compact and actions state. */
    public void refreshOverlays() {
        mainHandler.post(new OverlayTask(this, 4));
    }

    /** Posts OverlayTask 16, which applies the buff window's collapsed and title bar state. */
    public void requestRefresh() {
        mainHandler.post(new OverlayTask(this, 16));
    }

    /** Posts OverlayTask 20, which sets the stats start and stop button's label. */
    public void updateCaptureButton() {
        mainHandler.post(new OverlayTask(this, 20));
    }

    /** Shows the stats window's bottom actions again and hides them 10 s from now. */
    public void scheduleRefreshC() {
        if (headerView2 == null) {
            return;
        }
        if (!statsActionsVisible) {
            statsActionsVisible = true;
            refreshOverlays();
        }
        mainHandler.removeCallbacks(statsActionsHideTask);
        mainHandler.postDelayed(statsActionsHideTask, 10000L);
    }

    /** Hides the buff window's title bar and bottom actions 10 s from now, while they are shown. */
    public void scheduleRefreshD() {
        mainHandler.removeCallbacks(buffChromeHideTask);
        if (buffRoot != null && buffChromeVisible) {
            mainHandler.postDelayed(buffChromeHideTask, 10000L);
        }
    }

    /** Hides the minimap chrome 10 s from now, while it is shown and not locked. */
    public void scheduleRefreshE() {
        mainHandler.removeCallbacks(minimapChromeHideTask);
        if (minimapRoot != null && minimapChromeVisible && !chromeLocked.get()) {
            mainHandler.postDelayed(minimapChromeHideTask, 10000L);
        }
    }

    /** Fills the stats window from the measurement now (main thread). */
    public void refreshPanels() {
        if (headerView2 != null) {
            buildStatsUpdater().run();
        }
    }

    /** Fills the stats window again once the views just added are laid out. */
    public void scheduleOverlayUpdate() {
        mainHandler.post(this::refreshPanels);
    }

    /** Refreshes the stats window: its start and stop label and its figures. */
    public void refreshStatsOverlay() {
        updateCaptureButton();
        refreshPanels();
    }

    /** Fits the compact DPS text to the window's width. */
    public void refreshOverlayTextSizes() {
        TextView compactDps = compactDpsText;
        if (compactDps != null) {
            applyAutoTextSize(compactDps, Math.max(10F, statsTextScale * 12F), Math.max(14F, statsTextScale * 24F * statsTextSizeFactor));
        }
    }

    /**
     * Sets the monster health bar's segments: current health, own damage, other damage and the
     * rest, each a share of the whole bar.
     */
    public void updateBreakdownBars(double current, double own, double other) {
        setWeight(headerView, current);
        setWeight(clearView, own);
        setWeight(exportView, other);
        setWeight(copyView, Math.max(0.0D, 1.0D - current - own - other));
    }

    /** Sets the monster break gauge to ratio and shows it only when visible. */
    public void updateBreakGauge(double ratio, boolean visible) {
        setVisible(monsterBreakGaugeFill, visible);
        setWeight(monsterBreakSegment, clamp01(ratio));
        setWeight(monsterBreakRemainderSegment, 1.0D - clamp01(ratio));
    }

    /** Saves whether the buff window is collapsed. */
    public void persistBuffOverlayState() {
        AppDataUtils.getBuffPreferences(this).edit().putBoolean("buff_overlay_collapsed", buffOverlayCollapsed.get()).apply();
    }

    /** Posts the buff window's cards (PostedJob kind 9) built from the buffs now. */
    public void startBuffRefresh() {
        mainHandler.post(new PostedJob(this, 9, buildBuffCards()));
    }

    /**
     * One buff card: the time left (or cooldown left) as a bar in the buff's colour behind its
     * name, stacks and time.
     */
    public FrameLayout buildCard(BuffView buff, int rowPx, boolean horizontal) {
        FrameLayout card = new FrameLayout(this);
        card.setBackgroundColor(0xCC1E2228);
        int color;
        try {
            color = Color.parseColor(AppDataUtils.normalizeHexColor(buff.color));
        } catch (IllegalArgumentException error) {
            color = AWAKENING_ON_COLOR;
        }
        View bar = new View(this);
        bar.setBackgroundColor(buff.cooldown ? 0x668A8F98 : (color & 0x00FFFFFF) | 0x88000000);
        bar.setPivotX(0F);
        bar.setScaleX((float) clamp01(buff.active || buff.cooldown ? buff.progress : 0.0D));
        card.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        TextView text = new TextView(this);
        String stacks = TextUtils.isEmpty(buff.stackText) ? "" : " x" + buff.stackText;
        text.setText(buff.name + stacks + "  " + buff.remainingText);
        text.setTextColor(buff.active ? Color.WHITE : getColor(R.color.lay_overlay_muted));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(dpToPx(10), Math.min(dpToPx(16), rowPx * 0.4F)));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMaxLines(horizontal ? 1 : 2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        card.addView(text, new FrameLayout.LayoutParams(-1, -1));
        attachDragListener(card);
        return card;
    }

    /** Applies the minimap's collapsed state to its window size, then its chrome. */
    public void updateOverlayLayout() {
        updateVisibility();
        WindowManager.LayoutParams params = overlayLayoutParams;
        if (params == null) {
            return;
        }
        boolean collapsed = minimapCollapsed.get();
        params.width = collapsed ? dpToPx(54) : minimapOverlayWidth;
        params.height = collapsed ? dpToPx(54) : minimapOverlayHeight;
        View root = minimapRoot;
        // Before addView the window takes the params as they are.
        if (windowManager != null && root != null && root.getParent() != null) {
            try {
                windowManager.updateViewLayout(root, params);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Shows the minimap's icon or body, and its chrome while shown and not collapsed. */
    public void updateVisibility() {
        boolean collapsed = minimapCollapsed.get();
        boolean chrome = !collapsed && minimapChromeVisible;
        setVisible(minimapCollapsedIcon, collapsed);
        setVisible(minimapBody, !collapsed);
        setVisible(minimapTitleBar, chrome);
        setVisible(minimapControls, chrome);
        setVisible(minimapResizeHandle, chrome);
    }

    /** A double tap on the map shows or hides the minimap chrome. */
    public void onMiniMapDoubleTap() {
        minimapChromeVisible = !minimapChromeVisible;
        updateVisibility();
        scheduleRefreshE();
    }

    /** Labels the pin button after the follow setting. */
    public void refreshToggleButton() {
        if (minimapPinButton != null) {
            minimapPinButton.setText(UiStrings.lookup(minimapFollowSelf.get() ? "고정" : "핀"));
        }
    }

    /** Reads the minimap settings, position, zoom and follow setting. */
    public void loadMinimapSettings() {
        SharedPreferences prefs = getSharedPreferences(OVERLAY_PREFS, 0);
        minimapOverlayOpacity = clampPercent(prefs.getInt("minimap_overlay_opacity_percent", 100));
        minimapMapOpacity = clampPercent(prefs.getInt("minimap_map_opacity_percent", 70));
        minimapSelfOnly = prefs.getBoolean("minimap_show_self_only", false);
        minimapShowImp = prefs.getBoolean("minimap_show_imp_orb", true);
        minimapShowBird = prefs.getBoolean("minimap_show_bird_nest", true);
        minimapShowCat = prefs.getBoolean("minimap_show_cat_event", true);
        minimapShowSymbols = prefs.getBoolean("minimap_show_waterway_symbol", true);
        minimapShowBoard = prefs.getBoolean("minimap_show_waterway_tictactoe", true);
        minimapOverlayX = prefs.getInt("minimap_overlay_x", 0);
        minimapOverlayY = prefs.getInt("minimap_overlay_y", 0);
        minimapZoomScale = prefs.getFloat("minimap_zoom", 1F);
        minimapFollowSelf.set(prefs.getBoolean("minimap_follow_self", true));
    }

    /** Saves the minimap zoom and follow setting and relabels the pin button. */
    public void saveMiniMapViewport() {
        getSharedPreferences(OVERLAY_PREFS, 0).edit().putFloat("minimap_zoom", minimapZoomScale)
                .putBoolean("minimap_follow_self", minimapFollowSelf.get()).apply();
        refreshToggleButton();
    }

    /**
     * Redraws the minimap (main thread): the tracker's board snapshot completed with the zone's
     * map image, the own character, the other characters (unless self only), the board entities
     * with their marks, the landmark icons and, per the settings, the board.
     */
    public void refreshMiniMap() {
        MiniMapOverlayView view = miniMapView;
        MinimapTracker tracker = minimapTracker;
        if (view == null || tracker == null) {
            return;
        }
        MapSnapshot snapshot;
        synchronized (tracker) {
            long now = System.currentTimeMillis();
            for (String kind : new String[]{"imp", "bird", "cat"}) {
                tracker.confirmPending(now, kind);
            }
            snapshot = tracker.computeSnapshot();
            snapshot.mapId = tracker.zoneKey.hashCode();
            snapshot.zone = (int) tracker.resetCount;
            snapshot.image = ZoneTables.minimapsByRegion.get(tracker.zoneKey);
            if (tracker.hasPlayerPos) {
                MapPlayer self = new MapPlayer();
                self.id = tracker.currentEntityId;
                self.x = tracker.playerX;
                self.z = tracker.playerY;
                self.heading = tracker.playerHeading;
                self.self = true;
                snapshot.players.add(self);
            }
            for (Object value : tracker.entities.values()) {
                MapEntity entity = (MapEntity) value;
                int mark = tracker.actionTypeOf(entity.entityId);
                boolean board = entity.level > 0 || mark != 0;
                if (!entity.alive || entity.entityId == tracker.currentEntityId || minimapSelfOnly
                        || !(board ? minimapShowSymbols : characterNames.containsKey(entity.entityId))) {
                    continue;
                }
                MapPlayer player = new MapPlayer();
                player.id = entity.entityId;
                player.x = entity.x;
                player.z = entity.y;
                player.heading = entity.heading;
                player.group = entity.role;
                player.ally = !board;
                player.marked = mark == 1;
                player.flagged = mark == 2;
                player.targeted = entity.entityId == snapshot.userTargetId || entity.entityId == snapshot.autoTargetId;
                player.emphasized = entity.entityId == snapshot.bossId;
                snapshot.players.add(player);
            }
            if (minimapShowImp) {
                tracker.appendMarkers((ArrayList) snapshot.icons, tracker.landmarksFor("imp"), "imp");
            }
            if (minimapShowBird) {
                tracker.appendMarkers((ArrayList) snapshot.icons, tracker.landmarksFor("bird"), "bird");
            }
            if (minimapShowCat) {
                tracker.appendMarkers((ArrayList) snapshot.icons, tracker.landmarksFor("cat"), "cat");
            }
        }
        if (!minimapShowBoard) {
            snapshot.waypoints = new ArrayList();
            snapshot.route = null;
        }
        view.setSnapshot(snapshot);
    }

    // Reads the overlay settings and makes the minimap tracker; once, from onCreate.
    private void createOverlays() {
        minimapTracker = new MinimapTracker(this);
        applyOverlayTheme();
        SharedPreferences prefs = getSharedPreferences(OVERLAY_PREFS, 0);
        statsOverlayOpacity = clampPercent(prefs.getInt("overlay_root_opacity_percent", 100));
        compactMode.set(prefs.getBoolean("overlay_compact_mode", false));
        AtomicBoolean[] flags = overlayShowFlags();
        for (int i = 0; i < flags.length; i++) {
            flags[i].set(prefs.getBoolean(OVERLAY_SHOW_KEYS[i], true));
        }
        statsOverlayWidth = prefs.getInt("overlay_width", 0);
        statsOverlayX = prefs.getInt("overlay_x", 0);
        statsOverlayY = prefs.getInt("overlay_y", 0);
        loadBuffSettings();
        loadMinimapSettings();
    }

    private AtomicBoolean[] overlayShowFlags() {
        return new AtomicBoolean[]{overlayShowTotal, overlayShowTime, overlayShowCrit, overlayShowAdd, overlayShowPower,
                overlayShowFast, overlayShowAwakening, overlayShowMonsterInfo, overlayShowMonsterHealth, overlayShowMonsterBreak};
    }

    // The windows' state in the DPS broadcast.
    private void putOverlayState(Intent intent) {
        intent.putExtra("overlay_enabled", statsOverlayShown.get());
        AtomicBoolean[] flags = overlayShowFlags();
        for (int i = 0; i < flags.length; i++) {
            intent.putExtra(OVERLAY_SHOW_KEYS[i], flags[i].get());
        }
        intent.putExtra("overlay_compact_mode", compactMode.get());
        intent.putExtra("buff_overlay_enabled", buffOverlayEnabled.get());
        intent.putExtra("minimap_overlay_enabled", minimapOverlayEnabled.get());
    }

    // START: shows the windows whose auto-start setting is on, once drawing over apps is allowed.
    private void startOverlays() {
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(OVERLAY_PREFS, 0);
        if (prefs.getBoolean("overlay_auto_start", true)) {
            mainHandler.post(new OverlayTask(this, 3));
        }
        if (AppDataUtils.getBuffPreferences(this).getBoolean("buff_overlay_auto_start", true)) {
            mainHandler.post(new OverlayTask(this, SHOW_BUFF_TASK));
        }
        if (prefs.getBoolean("minimap_auto_start", true)) {
            mainHandler.post(new OverlayTask(this, 0));
        }
    }

    // STOP (main thread): takes the shown windows down before the service ends.
    private void hideOverlays() {
        if (headerView2 != null) {
            new OverlayTask(this, 9).run();
        }
        if (buffRoot != null) {
            new OverlayTask(this, 17).run();
        }
        if (minimapRoot != null) {
            new OverlayTask(this, 15).run();
        }
    }

    // THEME_CHANGED: takes the new theme and builds the shown windows again with it.
    private void restyleOverlays() {
        applyOverlayTheme();
        if (headerView2 != null) {
            mainHandler.post(new OverlayTask(this, 9));
            mainHandler.post(new OverlayTask(this, 2));
        }
        if (buffRoot != null) {
            mainHandler.post(new OverlayTask(this, 17));
            mainHandler.post(new OverlayTask(this, SHOW_BUFF_TASK));
        }
        if (minimapRoot != null) {
            mainHandler.post(new OverlayTask(this, 15));
            mainHandler.post(new OverlayTask(this, 0));
        }
    }

    // Makes the service's resources follow the app's light or dark choice, as the main screen
    // does, so the windows inflated from now on take the matching colours.
    private void applyOverlayTheme() {
        boolean light = getSharedPreferences("laymini_ui", 0).getBoolean("light_theme", false);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (light ? Configuration.UI_MODE_NIGHT_NO : Configuration.UI_MODE_NIGHT_YES);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // OVERLAY_VISIBILITY_SET: auto-start, opacity and the items shown.
    private void setOverlayVisibility(Intent intent) {
        getSharedPreferences(OVERLAY_PREFS, 0).edit()
                .putBoolean("overlay_auto_start", intent.getBooleanExtra("overlay_auto_start", true)).apply();
        statsOverlayOpacity = clampPercent(intent.getIntExtra("overlay_root_opacity_percent", statsOverlayOpacity));
        AtomicBoolean[] flags = overlayShowFlags();
        for (int i = 0; i < flags.length; i++) {
            flags[i].set(intent.getBooleanExtra(OVERLAY_SHOW_KEYS[i], flags[i].get()));
        }
        applyOverlaySettings();
    }

    // Saves the stats window's settings and applies them to a shown window.
    private void applyOverlaySettings() {
        SharedPreferences.Editor editor = getSharedPreferences(OVERLAY_PREFS, 0).edit()
                .putBoolean("overlay_compact_mode", compactMode.get()).putInt("overlay_root_opacity_percent", statsOverlayOpacity);
        AtomicBoolean[] flags = overlayShowFlags();
        for (int i = 0; i < flags.length; i++) {
            editor.putBoolean(OVERLAY_SHOW_KEYS[i], flags[i].get());
        }
        editor.apply();
        if (headerView2 != null) {
            setBackgroundOpacity(headerView2, statsOverlayOpacity);
        }
        refreshOverlays();
        scheduleOverlayUpdate();
        applyOverlayState(true);
    }

    // MINIMAP_OVERLAY_TOGGLE: hides a shown minimap, else shows it once drawing over apps is allowed.
    private void toggleMinimapOverlay() {
        if (minimapRoot != null) {
            mainHandler.post(new OverlayTask(this, 15));
        } else if (Settings.canDrawOverlays(this)) {
            mainHandler.post(new OverlayTask(this, 0));
        }
    }

    // MINIMAP_CONFIG_CHANGED: reads the settings again and applies them to a shown minimap.
    private void applyMinimapSettings() {
        loadMinimapSettings();
        if (minimapRoot != null) {
            minimapRoot.setAlpha(minimapOverlayOpacity / 100F);
        }
        if (miniMapView != null) {
            miniMapView.setMapOpacityPercent(minimapMapOpacity);
        }
        refreshMiniMap();
    }

    // Reads the buff window's settings, position and collapsed state and the buff monitor's list.
    private void loadBuffSettings() {
        SharedPreferences prefs = AppDataUtils.getBuffPreferences(this);
        buffOpacity = clampPercent(prefs.getInt("buff_overlay_root_opacity_percent", 100));
        buffOverlayHideInactive = prefs.getBoolean("buff_overlay_hide_inactive", false);
        buffOverlayRowHeightDp = prefs.getInt("buff_overlay_row_height_dp", 42);
        buffOverlayItemsPerRow = prefs.getInt("buff_overlay_items_per_row", 1);
        buffOverlayCellWidthDp = prefs.getInt("buff_overlay_horizontal_cell_width_dp", 112);
        buffOverlayHorizontalRows = prefs.getInt("buff_overlay_horizontal_rows", 1);
        buffOverlayLayoutMode = "horizontal".equalsIgnoreCase(prefs.getString("buff_overlay_layout_mode", "vertical"))
                ? "horizontal" : "vertical";
        buffShowOthers = "registered_plus_other".equalsIgnoreCase(prefs.getString("buff_display_mode", "registered"));
        buffShowRegisteredAlways = prefs.getBoolean("show_registered_always", true);
        buffOverlayX = prefs.getInt("buff_overlay_x", 0);
        buffOverlayY = prefs.getInt("buff_overlay_y", 0);
        buffOverlayCollapsed.set(prefs.getBoolean("buff_overlay_collapsed", false));
        buffItems = AppDataUtils.loadBuffItems(this);
    }

    // BUFF_CONFIG_CHANGED: reads the settings again and draws a shown buff window anew.
    private void applyBuffSettings() {
        loadBuffSettings();
        if (buffRoot != null) {
            setBackgroundOpacity(buffRoot, buffOpacity);
            requestRefresh();
            startBuffRefresh();
        }
    }

    // The shared ticker's step.
    private void refreshOverlayContents() {
        if (headerView2 != null) {
            refreshStatsOverlay();
        }
        if (buffRoot != null) {
            startBuffRefresh();
        }
    }

    /*
     * The stats window's texts (DPS, total, time, then the critical, additional, power and fast
     * shares of the hits) of the characters the figures show, the monster taking the most damage
     * (its health is not known, so the bars stay empty) and the awakening row.
     */
    private StatsUiUpdater buildStatsUpdater() {
        long now = System.currentTimeMillis();
        StatAccumulator focus = new StatAccumulator();
        FlowStats monster = null;
        ScaleState awakening;
        long elapsed;
        synchronized (statsLock) {
            elapsed = elapsedLocked(now);
            for (Map.Entry<Long, StatAccumulator> entry : userDamage.entrySet()) {
                if (isFocus(entry.getKey())) {
                    focus.add(entry.getValue().total, entry.getValue().buckets, true);
                }
            }
            Map.Entry<Long, StatAccumulator> top = null;
            for (Map.Entry<Long, StatAccumulator> entry : targetDamage.entrySet()) {
                if (top == null || entry.getValue().total > top.getValue().total) {
                    top = entry;
                }
            }
            if (top != null) {
                monster = new FlowStats();
                monster.label = resolveDisplayName(top.getKey());
                monster.startTime = -1L;
                monster.totalBytes = top.getValue().total;
            }
            awakening = awakeningState(now);
        }
        int[] counts = focus.buckets;
        long seconds = elapsed / 1000L;
        return new StatsUiUpdater(this, MainActivity.formatWithCommas(perSecond(focus.total, elapsed)),
                MainActivity.formatWithCommas(focus.total), String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L),
                hitShare(counts, 1), hitShare(counts, 2), hitShare(counts, 3), hitShare(counts, 4), monster, awakening);
    }

    private static String hitShare(int[] counts, int index) {
        return counts[0] > 0 ? MainActivity.formatPercent(MainActivity.ratioPercent(counts[index], counts[0])) : "-";
    }

    // Under statsLock: the awakening row, on with its time left, off (cooling down) with the time
    // until ready, or ready; empty before any awakening was seen.
    private ScaleState awakeningState(long now) {
        CacheDecision timer = awakeningTimers.pickAction(now);
        if (timer.kind == 3 || timer.kind == 2) {
            boolean on = timer.kind == 3;
            double ratio = clamp01((double) timer.delayMs / timer.intervalMs);
            int color = on ? AWAKENING_ON_COLOR : AWAKENING_OFF_COLOR;
            return new ScaleState(color, String.format(Locale.US, UiStrings.lookup(on ? "각성 ON : %.1f초" : "각성 OFF : %.1f초"),
                    timer.delayMs / 1000.0D), ratio, (color & 0x00FFFFFF) | 0x66000000, (float) ratio);
        }
        return new ScaleState(AWAKENING_READY_COLOR, awakeningSeen ? UiStrings.lookup("각성 Ready!") : "", 0.0D, 0, 0F);
    }

    // A registered buff counts when it is enabled and set for the own character or for anyone.
    private boolean appliesToSelf(BuffConfig config) {
        String owner = config.characterName == null ? "" : config.characterName.trim();
        return config.enabled && (owner.isEmpty() || selfName.isEmpty() || owner.equalsIgnoreCase(selfName.trim()));
    }

    /*
     * The buff window's cards: one per enabled registered buff of this character, in the buff
     * monitor's order, active with its time left, cooling down with the cooldown left, or
     * inactive (shown only with show_registered_always); then, in the display mode
     * "registered_plus_other", the other active buffs.
     */
    private ArrayList<BuffView> buildBuffCards() {
        long now = System.currentTimeMillis();
        ArrayList<BuffView> cards = new ArrayList<>();
        HashSet<Long> shown = new HashSet<>();
        synchronized (statsLock) {
            for (BuffConfig config : buffItems) {
                String owner = config.characterName == null ? "" : config.characterName.trim();
                if (!appliesToSelf(config)) {
                    continue;
                }
                BuffView seen = lastSeenBuff(config.buffId);
                BuffView card = new BuffView();
                card.buffId = config.buffId;
                card.name = !TextUtils.isEmpty(config.displayName) ? config.displayName
                        : !TextUtils.isEmpty(config.buffName) ? config.buffName : String.valueOf(config.buffId);
                card.color = config.displayColorHex;
                card.order = config.order;
                card.registered = true;
                card.characterName = owner;
                if (!fillActive(card, seen, config.durationSeconds * 1000L, now) && seen != null && config.cooldownSeconds > 0) {
                    Long started = buffStarts.get(seen.buffId);
                    long from = "after_buff_end".equals(config.cooldownStartMode) ? seen.lastSeenMs : started != null ? started : 0L;
                    long left = from + config.cooldownSeconds * 1000L - now;
                    if (left > 0L) {
                        card.cooldown = true;
                        card.remainingText = secondsText(left);
                        card.progress = (double) left / (config.cooldownSeconds * 1000L);
                    }
                }
                if (!card.active && !card.cooldown) {
                    if (!buffShowRegisteredAlways) {
                        continue;
                    }
                    card.remainingText = UiStrings.lookup("비활성");
                }
                card.lastSeenMs = seen != null ? seen.lastSeenMs : 0L;
                cards.add(card);
                if (seen != null) {
                    shown.add(seen.buffId);
                }
            }
            if (buffShowOthers) {
                for (BuffView seen : buffViews.values()) {
                    BuffView card = new BuffView();
                    card.buffId = seen.buffId;
                    card.name = seen.name;
                    card.lastSeenMs = seen.lastSeenMs;
                    if (!shown.contains(seen.buffId) && fillActive(card, seen, 0L, now)) {
                        cards.add(card);
                    }
                }
            }
        }
        return cards;
    }

    // Under statsLock: the own buff the card of buffId shows; the awakening entry shows the
    // awakening buff seen last.
    private BuffView lastSeenBuff(long buffId) {
        if (buffId != AWAKENING_BUFF_ID) {
            return buffViews.get(buffId);
        }
        BuffView last = null;
        for (BuffView view : buffViews.values()) {
            if (BuffTracker.isKnownOrSpecial(view.buffId) && (last == null || view.lastSeenMs > last.lastSeenMs)) {
                last = view;
            }
        }
        return last;
    }

    // Under statsLock: marks the card active with the time left, its share and the stacks while
    // the buff lasts; fallbackMs is the registered duration for a buff sent without one.
    private boolean fillActive(BuffView card, BuffView seen, long fallbackMs, long now) {
        long[] span = seen != null && seen.active ? buffSpans.get(seen.buffId) : null;
        if (span == null) {
            return false;
        }
        long end = span[1] > span[0] ? span[1] : span[0] + fallbackMs;
        long left = end - now;
        if (end > span[0] && left <= 0L) {
            return false;
        }
        card.active = true;
        card.stackText = seen.stackCountText;
        card.remainingText = left > 0L ? secondsText(left) : "-";
        card.progress = left > 0L ? (double) left / (end - span[0]) : 1.0D;
        return true;
    }

    private static String secondsText(long ms) {
        return String.format(Locale.US, UiStrings.lookup("%.1f초"), ms / 1000.0D);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private static void setWeight(View view, double weight) {
        if (view != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (params.weight != (float) weight) {
                params.weight = (float) weight;
                view.setLayoutParams(params);
            }
        }
    }

    // Parser thread: queues a minimap redraw after a packet changed the tracker.
    private void requestMiniMapRefresh() {
        if (minimapOverlayEnabled.get() && !miniMapTaskScheduled) {
            miniMapTaskScheduled = true;
            mainHandler.postDelayed(miniMapTask, 200L);
        }
    }

    /*
     * Parser thread: one movement packet for the minimap. A server movement packet
     * (replicationSpecFor) holds the long actor at offset 0, x and y at its first offset and the
     * heading at its second; an own movement sent to the server (channelMoveSpecFor) holds x, y and
     * the heading from its offset on. Other packets are left alone.
     */
    private void trackMovement(long id, boolean outbound, byte[] body) {
        long actor = 0L;
        float x;
        float y;
        float heading;
        if (outbound) {
            ChannelMoveSpec spec = MinimapTracker.channelMoveSpecFor(id);
            if (spec == null || spec.offset < 0) {
                return;
            }
            x = MinimapTracker.readFloat(spec.offset, body);
            y = MinimapTracker.readFloat(spec.offset + 4, body);
            heading = MinimapTracker.readFloat(spec.offset + 8, body);
        } else {
            ReplicationSpec spec = MinimapTracker.replicationSpecFor(id);
            if (spec == null || body.length < 8) {
                return;
            }
            actor = new ByteBufferReader(body).readLong();
            x = MinimapTracker.readFloat(spec.first, body);
            y = MinimapTracker.readFloat(spec.first + 4, body);
            heading = spec.second >= 0 ? MinimapTracker.readFloat(spec.second, body) : Float.NaN;
        }
        synchronized (minimapTracker) {
            if (outbound || actor == minimapTracker.currentEntityId) {
                minimapTracker.setPlayerPosition(x, y, heading);
            }
            if (!outbound && actor > 0L && Float.isFinite(x) && Float.isFinite(y)) {
                minimapTracker.upsertEntity(actor, x, y, heading);
            }
        }
        requestMiniMapRefresh();
    }

    // Parser thread: an NPC entity record for the minimap.
    private void trackEntity(String name, byte[] body) {
        minimapTracker.onEntityPacket(name, body);
        requestMiniMapRefresh();
    }

    // Parser thread: an action or skill of an actor for the minimap.
    private void trackAction(long actor, int actionId, String name) {
        minimapTracker.onActionPacket(actor, actionId & 0xFFFFFFFFL, name);
        requestMiniMapRefresh();
    }

    // Parser thread: a name for the minimap; a character is also on screen.
    private void trackName(long actor, String name, boolean character) {
        synchronized (minimapTracker) {
            minimapTracker.onNameUpdate(actor, name == null ? "" : name);
            if (character) {
                minimapTracker.markVisible(Collections.singleton(actor));
            }
        }
        requestMiniMapRefresh();
    }

    // Parser thread: an actor left the channel.
    private void trackRemoval(long actor) {
        synchronized (minimapTracker) {
            minimapTracker.onEntityRemoved(actor, (MapEntity) minimapTracker.entities.remove(actor));
        }
        requestMiniMapRefresh();
    }

    // Parser thread: the channel's map for the minimap, then the own character's scope.
    private void trackZone(String mapCode) {
        minimapTracker.setZone(mapCode, selfMapName, "");
        trackScope();
    }

    // Parser thread: the own character, once known, is the minimap's focus and scope.
    private void trackScope() {
        long self = activeCharacterKey.get();
        if (self > 0L) {
            minimapTracker.onScopeChanged(0, self, selfName);
            requestMiniMapRefresh();
        }
    }

    /*
     * Parser thread: a buff added (or refreshed) or expired, for the buff cards' start times, the
     * awakening timers and the minimap. An own awakening buff runs the on timer for its duration
     * and then, when the buff monitor's awakening entry has a cooldown, the off timer from its
     * start or, with "after_buff_end", from its end.
     */
    private void trackBuff(boolean added, long actor, long buffId, int durationMs, long source, byte[] body) {
        long now = System.currentTimeMillis();
        if (isFocus(actor)) {
            BuffConfig awakening = null;
            for (BuffConfig config : buffItems) {
                if (config.buffId == AWAKENING_BUFF_ID) {
                    awakening = config;
                    break;
                }
            }
            long cooldownMs = awakening != null ? awakening.cooldownSeconds * 1000L : 0L;
            boolean afterEnd = awakening != null && "after_buff_end".equals(awakening.cooldownStartMode);
            synchronized (statsLock) {
                if (added) {
                    buffStarts.put(buffId, now);
                }
                if (BuffTracker.isKnownOrSpecial(buffId)) {
                    awakeningSeen = true;
                    ChapterStats row = awakeningTimers.entries.get(buffId);
                    if (added) {
                        long duration = durationMs > 0 ? durationMs : awakening != null ? awakening.durationSeconds * 1000L : 0L;
                        row = new ChapterStats(0L);
                        row.firstSeenMs = now;
                        row.minMs = now;
                        row.maxMs = now + duration;
                        row.startMs = (afterEnd ? row.maxMs : now) + cooldownMs;
                        row.dropCount = cooldownMs;
                        awakeningTimers.entries.put(buffId, row);
                    } else if (row != null) {
                        // From the end on, the cooldown counts (BuffTracker kind 2).
                        row.maxMs = Math.min(row.maxMs, now);
                        if (afterEnd) {
                            row.startMs = now + cooldownMs;
                        }
                        row.lastSeenMs = buffId;
                    }
                }
            }
        }
        String name;
        synchronized (GameDataLoader.lock) {
            name = (String) GameDataLoader.buffNames.get(buffId);
        }
        if (added) {
            minimapTracker.onBuffPacket(body, actor, source, buffId, name == null ? "" : name, durationMs / 1000F);
        } else {
            minimapTracker.onBuffRemoved(name == null ? "" : name);
        }
        requestMiniMapRefresh();
    }

    // ---- Held-back damage and equipment slots (OverlayTask 8, 18, 19) ----

    /** Guards pendingDamage. */
    public final Object pendingDamageLock = new Object();
    /** Guards the equipment slots. */
    public final Object equipmentLock = new Object();
    /** Damage entries held back per key until OverlayTask 19 replays them; guarded by pendingDamageLock. */
    public final Map<Long, ArrayDeque<app.overlay.PendingDamage>> pendingDamage = new HashMap<>();
    /** True while held-back entries wait for their replay. */
    public final AtomicBoolean pendingDamageWaiting = new AtomicBoolean();
    // Item id by equipment slot; guarded by equipmentLock.
    private final HashMap<Integer, Long> equipmentSlots = new HashMap<>();

    /** Writes one replayed held-back entry to the capture log. */
    public void recordPacket(long key, app.overlay.Endpoint source, app.overlay.BattleSummary detail, long timestampMs) {
        appendLog("held-back entry " + key + " replayed, stamped " + timestampMs);
    }

    /** Runs OverlayTask 19 again in 10 seconds, when the next held-back entries are due. */
    public void scheduleRefresh() {
        mainHandler.postDelayed(new OverlayTask(this, 19), 10000L);
    }

    /** Empties the equipment slots; true when any slot was filled. Called under equipmentLock. */
    public boolean clearEquipmentSlots() {
        boolean had = !equipmentSlots.isEmpty();
        equipmentSlots.clear();
        return had;
    }

    /** Sends the identity again after the cached character changed. */
    public void updateCachedCharacter() {
        sendIdentityBroadcast();
    }

    /** The periodic check of OverlayTask 18: sends the current figures to the main screen. */
    public void runScheduledCheck() {
        sendDpsBroadcast();
    }

    // ---- Records, homework queue, relay and resources ----

    // The relay used when the system property lli.relayUrl names none (RelayClient.toUri).
    private static final String RELAY_HOST = "relay.server.example";

    /** Guards homeworkSending and homeworkQueue. */
    public final Object homeworkQueueLock = new Object();
    /** Set while a homework change is being sent; PostedJob kind 8 clears it. */
    public boolean homeworkSending;
    /** Homework changes waiting to be sent, oldest first; a retried change goes back to the head. */
    public final ArrayDeque<ProfileTag> homeworkQueue = new ArrayDeque<>();
    /** Key of the last battle record BackgroundTask uploaded by itself, so each goes up once. */
    public volatile String lastUploadedKey;
    /** The upload map rules by map code (OverlayTask task 1): records of these maps upload by themselves. */
    public final ConcurrentHashMap<String, MobileBattleRule> verifiedUploadMaps = new ConcurrentHashMap<>();
    /** Server name per relay sender. */
    public final Map<Long, String> serverNames = new ConcurrentHashMap<>();
    /** The profile each relay sender shared (its profile_share event), by sender. */
    public final Map<Long, JSONObject> sharedProfiles = new ConcurrentHashMap<>();
    /** The relay's other players in the current session, by player id. */
    public final Map<Long, JSONObject> relayPlayers = new ConcurrentHashMap<>();
    /** Resource totals by "owner|type"; CacheEntryFilter mode 0 adds swept PacketStates into them. */
    public final HashMap<String, ResourceState> resourceStates = new HashMap<>();
    /** The expected-use profile per owner id, for CandidateComparator. */
    public final HashMap<Long, ResourceProfile> resourceProfiles = new HashMap<>();

    // Runs the battle record jobs and the homework sync, which wait on the network.
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    // Own hits waiting to go to the relay in the next battle_batch.
    private final ConcurrentLinkedQueue<JSONObject> relayOutbox = new ConcurrentLinkedQueue<>();
    private volatile boolean partyShareEnabled = true;
    // The user target the main screen shows (USER_TARGET_SET), 0 for the own character.
    private volatile long userTargetId;
    private volatile String selfMapCode = "";
    private volatile long selfPower;
    private volatile int selfLevel;
    // The character last sent to the homework service.
    private long syncedCharacterKey;
    private volatile RelayClient relayClient;
    // The relay connection the own profile was last shared on.
    private volatile Object relayProfileSentOn;
    // Set when a running measurement stops, until autoUploadIfEnded has taken it; guarded by
    // statsLock.
    private boolean measurementEnded;
    private boolean measurementTimed;
    // The own character's homework task states by task name, from the quest, mission and
    // purchase packets; parser thread only.
    private final LinkedHashMap<String, Boolean> homeworkTasks = new LinkedHashMap<>();
    // The homework changes queued last, for the identity extras.
    private volatile String homeworkChangesJson = "";
    // Food, potion, attack and intruder checks of the own character during a measurement, and
    // whether this measurement's warning has gone to the notification path (guarded by itemGuard).
    private final BattleItemGuard itemGuard = new BattleItemGuard();
    private boolean itemWarningSent;
    private NotificationDispatcher notifier;
    // The crafting tables' queues as last updated and the entries finished at each since it was
    // first seen, by table id; the gatherable being searched for, or null; parser thread only.
    private final LinkedHashMap<Long, ArrayList<String>> processingQueues = new LinkedHashMap<>();
    private final HashMap<Long, Integer> processingDone = new HashMap<>();
    private String gatherSearch;

    /** The expected total of a resource profile over windowMs. A profile holds no rate yet, so it is 0. */
    public static double expectedTotal(ResourceProfile profile, long windowMs) {
        return 0.0D;
    }

    /** The item's name from the item table, or its id as text; never null. */
    public static String itemName(int id) {
        synchronized (GameDataLoader.lock) {
            Object name = GameDataLoader.itemNamesById.get(id);
            return name != null ? name.toString() : String.valueOf(id);
        }
    }

    /** A display name trimmed, "" for null. */
    public static String powerText(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Sends the DPS_SNAPSHOT_RESULT broadcast of a battle record job: mode is "save", "upload",
     * "reupload" or "auto_upload", with the outcome, the message to show, the record's file name
     * and the view URL of an upload.
     */
    public void sendDpsSnapshotBroadcast(String mode, boolean ok, String message, String file, String url) {
        Intent intent = new Intent("com.m1i.lli.action.DPS_SNAPSHOT_RESULT").setPackage(getPackageName());
        intent.putExtra("dps_snapshot_mode", mode);
        intent.putExtra("dps_snapshot_ok", ok);
        intent.putExtra("dps_snapshot_message", message);
        intent.putExtra("dps_snapshot_file", file);
        intent.putExtra("dps_snapshot_url", url);
        putIdentity(intent);
        sendBroadcast(intent);
    }

    /**
     * The battle record of the measurement, with the keys BattleRecordTask reads: Name (the most
     * damaged target), SavedMap, SavedDps, TotalDamage and BattleSeconds of the own character (of
     * everyone while it is unknown), UserRows, the uploader profile, MonsterRowsByUser ("u:" and the
     * user id; the first row IsAll) and SkillRowsByUserMonster ("u:id|m:0", over all targets), plus
     * the measurement's events as BuffLog's report under Timeline.
     */
    public JSONObject buildSnapshot() throws JSONException {
        JSONObject snapshot = new JSONObject();
        JSONArray userRows = new JSONArray();
        JSONObject monsterRows = new JSONObject();
        JSONObject skillRows = new JSONObject();
        long now = System.currentTimeMillis();
        synchronized (statsLock) {
            timerExpiredLocked(now);
            long elapsed = elapsedLocked(now);
            long total = 0L;
            ArrayList<Map.Entry<Long, StatAccumulator>> users = new ArrayList<>(userDamage.entrySet());
            users.sort((left, right) -> Long.compare(right.getValue().total, left.getValue().total));
            for (Map.Entry<Long, StatAccumulator> entry : users) {
                long id = entry.getKey();
                long damage = entry.getValue().total;
                if (isFocus(id)) {
                    total += damage;
                }
                userRows.put(new JSONObject().put("UserId", id).put("UserName", resolveDisplayName(id))
                        .put("TotalDamage", damage).put("Dps", perSecond(damage, elapsed)));
            }
            // Damage per user and target, from the measurement's hit events.
            HashMap<Long, HashMap<Long, Long>> targetsByUser = new HashMap<>();
            synchronized (combatLog.lock) {
                for (RawEvent event : combatLog.records) {
                    if (event.kind == 1) {
                        targetsByUser.computeIfAbsent(event.userId, key -> new HashMap<>()).merge(event.targetId, event.damage, Long::sum);
                    }
                }
            }
            for (Map.Entry<Long, HashMap<Long, Long>> user : targetsByUser.entrySet()) {
                ArrayList<Map.Entry<Long, Long>> targets = new ArrayList<>(user.getValue().entrySet());
                targets.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));
                long userTotal = 0L;
                JSONArray rows = new JSONArray();
                for (Map.Entry<Long, Long> target : targets) {
                    userTotal += target.getValue();
                    rows.put(new JSONObject().put("MonsterId", target.getKey()).put("Name", resolveDisplayName(target.getKey()))
                            .put("TotalDamage", target.getValue()).put("IsAll", false));
                }
                JSONArray withAll = new JSONArray().put(new JSONObject().put("MonsterId", 0L).put("Name", UiStrings.lookup("전체"))
                        .put("TotalDamage", userTotal).put("IsAll", true));
                for (int i = 0; i < rows.length(); i++) {
                    withAll.put(rows.get(i));
                }
                monsterRows.put("u:" + user.getKey(), withAll);
            }
            HashMap<Long, ArrayList<Map.Entry<SkillKey, SkillTotals>>> skillsByUser = new HashMap<>();
            for (Map.Entry<SkillKey, SkillTotals> entry : skillDamage.entrySet()) {
                skillsByUser.computeIfAbsent(entry.getKey().userId, key -> new ArrayList<>()).add(entry);
            }
            for (Map.Entry<Long, ArrayList<Map.Entry<SkillKey, SkillTotals>>> user : skillsByUser.entrySet()) {
                ArrayList<Map.Entry<SkillKey, SkillTotals>> skills = user.getValue();
                skills.sort((left, right) -> Long.compare(right.getValue().stats.total, left.getValue().stats.total));
                JSONArray rows = new JSONArray();
                for (Map.Entry<SkillKey, SkillTotals> entry : skills) {
                    SkillKey key = entry.getKey();
                    SkillTotals totals = entry.getValue();
                    String name = skillName(key.skillIndex);
                    rows.put(new JSONObject().put("SkillId", key.skillIndex).put("SkillName", name.isEmpty() ? String.valueOf(key.skillIndex) : name)
                            .put("IsDot", key.isDot).put("TotalDamage", totals.stats.total).put("HitCount", totals.stats.buckets[0])
                            .put("CritCount", totals.stats.buckets[1]).put("AddCount", totals.stats.buckets[2])
                            .put("PowerCount", totals.stats.buckets[3]).put("FastCount", totals.stats.buckets[4]));
                }
                skillRows.put("u:" + user.getKey() + "|m:0", rows);
            }
            long topTarget = 0L;
            long topDamage = -1L;
            for (Map.Entry<Long, StatAccumulator> entry : targetDamage.entrySet()) {
                if (entry.getValue().total > topDamage) {
                    topDamage = entry.getValue().total;
                    topTarget = entry.getKey();
                }
            }
            if (topDamage >= 0L) {
                snapshot.put("Name", resolveDisplayName(topTarget));
            }
            snapshot.put("SavedMap", selfMapName).put("SavedDps", perSecond(total, elapsed)).put("TotalDamage", total)
                    .put("BattleSeconds", elapsed / 1000.0D);
        }
        snapshot.put("UserRows", userRows).put("MonsterRowsByUser", monsterRows).put("SkillRowsByUserMonster", skillRows);
        attachUploaderProfile(snapshot);
        return snapshot.put("Timeline", combatLog.buildReport(userRows));
    }

    /**
     * Gives a battle record the uploader profile it lacks: the own character's id and name as
     * UploaderUserId and UploaderUserName, and UploaderClassName.
     */
    public void attachUploaderProfile(JSONObject snapshot) throws JSONException {
        long self = activeCharacterKey.get();
        if (snapshot.optLong("UploaderUserId", 0L) <= 0L && self > 0L) {
            snapshot.put("UploaderUserId", self);
        }
        if (snapshot.optString("UploaderUserName", "").trim().isEmpty() && !selfName.isEmpty()) {
            snapshot.put("UploaderUserName", selfName);
        }
        if (!snapshot.has("UploaderClassName")) {
            snapshot.put("UploaderClassName", "");
        }
    }

    // Sends the measurement that just ended to the web by itself (BackgroundTask kind 1) when the
    // upload rules mark its map verified; the upload key names the record, so it goes up once.
    private void autoUploadIfEnded() {
        boolean timed;
        synchronized (statsLock) {
            if (!measurementEnded) {
                return;
            }
            measurementEnded = false;
            timed = measurementTimed;
        }
        MobileBattleRule rule = verifiedUploadMaps.get(AppDataUtils.normalizeRuleKey(selfMapCode));
        if (rule == null) {
            return;
        }
        try {
            JSONObject snapshot = buildSnapshot();
            long total = snapshot.optLong("TotalDamage", 0L);
            if (total <= 0L) {
                return;
            }
            String key = rule.mapCode + "|" + mapSession + "|" + total + "|" + snapshot.optDouble("BattleSeconds", 0.0D);
            JSONObject context = new JSONObject().put("TimerUsed", timed).put("TimerSeconds", timed ? TIMER_MS / 1000L : JSONObject.NULL);
            JSONObject category = new JSONObject().put("MapCode", rule.mapCode).put("PreferredMonsterName", rule.preferredMonsterName);
            networkExecutor.execute(new BackgroundTask(this, "mobile_auto", context, snapshot, key, category, key));
        } catch (JSONException | RejectedExecutionException error) {
            appendLog("dps auto upload not started: " + error.getMessage());
        }
    }

    /**
     * The account sent with homework changes: {characters:[{characterKey, name}]} of the own
     * character, or null while the character is unknown.
     */
    public JSONObject buildAccountJson() {
        long self = activeCharacterKey.get();
        if (self <= 0L) {
            return null;
        }
        try {
            JSONObject character = new JSONObject().put("characterKey", String.valueOf(self)).put("name", selfName);
            return new JSONObject().put("characters", new JSONArray().put(character));
        } catch (JSONException error) {
            return null;
        }
    }

    /**
     * Queues homework changes, a JSON array of the homework service's commands, from source
     * ("char_info" or "incremental"), and sends the queue.
     */
    public void queueHomeworkChanges(JSONArray changes, String source) {
        synchronized (homeworkQueueLock) {
            homeworkQueue.addLast(new ProfileTag(0, changes.toString(), source));
        }
        drainPendingTask();
    }

    /** Sends the next queued homework change (PostedJob kind 8) unless one is being sent. */
    public void drainPendingTask() {
        ProfileTag task;
        synchronized (homeworkQueueLock) {
            if (homeworkSending || (task = homeworkQueue.pollFirst()) == null) {
                return;
            }
            homeworkSending = true;
        }
        try {
            networkExecutor.execute(new PostedJob(this, 8, task));
        } catch (RejectedExecutionException stopped) {
            synchronized (homeworkQueueLock) {
                homeworkSending = false;
                homeworkQueue.addFirst(task);
            }
        }
    }

    /** OverlayTask task 10, the delayed retry of a homework change: sends the queue again. */
    public void retryHomeworkChanges() {
        drainPendingTask();
    }

    // Parser thread, on the personal data packet: keeps the character's figures, sends a new
    // character to the homework service and re-identifies to the relay.
    private void onCharacterData(CombatStats character) {
        selfPower = character.power;
        selfLevel = character.level;
        if (character.id != syncedCharacterKey) {
            syncedCharacterKey = character.id;
            homeworkTasks.clear();
            queueHomeworkChanges(new JSONArray(), "char_info");
        }
        updateRelay();
    }

    // Parser thread, on entering a channel: the map code for the upload rules and the relay session.
    private void onChannelEntered(String mapCode) {
        selfMapCode = mapCode;
        updateRelay();
    }

    // Parser thread, on entering a home: its housing state for the studio's home layout.
    private void onHomeEntered(byte[] housing) {
        try {
            JSONObject state = AppDataUtils.parseHousingState(housing);
            synchronized (SnapshotManager.class) {
                SnapshotManager.housingState = state;
                SnapshotManager.homeTimestamp = Instant.now().toString();
            }
        } catch (JSONException | RuntimeException error) {
            appendLog("housing state " + error.getClass().getSimpleName());
        }
    }

    // Parser thread: the own quests whose static ids the homework mappings list as arbeit are
    // tasks, done once rewarded.
    private void onQuestState(ArrayList<Packet32Record> quests) {
        Map arbeit = AppDataUtils.getHomeworkMappings().arbeitByQuestId;
        boolean listed = false;
        for (Packet32Record quest : quests) {
            TaskKey task = (TaskKey) arbeit.get(quest.questStaticDataId);
            if (task != null) {
                homeworkTasks.put(task.taskKey, quest.isRewarded);
                listed = true;
            }
        }
        if (listed) {
            sendHomeworkTasks();
        }
    }

    // Parser thread: the daily and the weekly membership mission sheets of the homework mappings
    // are one task each, done once every sheet of the set has its reward received.
    private void onMissionState(ArrayList<RewardClaimState> missions) {
        StaticDataBundle mappings = AppDataUtils.getHomeworkMappings();
        HashSet<Integer> seen = new HashSet<>();
        HashSet<Integer> received = new HashSet<>();
        for (RewardClaimState mission : missions) {
            seen.add(mission.sheetId);
            if (mission.rewardReceived) {
                received.add(mission.sheetId);
            }
        }
        boolean listed = false;
        String[] names = {"daily_mission_membership", "weekly_mission_membership"};
        Set[] sheets = {mappings.dailyMissionSheetIds, mappings.weeklyMissionSheetIds};
        for (int i = 0; i < names.length; i++) {
            if (!Collections.disjoint(seen, sheets[i])) {
                homeworkTasks.put(names[i], received.containsAll(sheets[i]));
                listed = true;
            }
        }
        if (listed) {
            sendHomeworkTasks();
        }
    }

    // Parser thread: the own purchases of items the barter catalog lists are tasks, done once
    // bought.
    private void onBuyState(BuyState state) {
        boolean listed = false;
        for (Object entry : state.buyEntries) {
            BuyRecord buy = (BuyRecord) entry;
            boolean inCatalog;
            synchronized (GameDataLoader.lock) {
                inCatalog = GameDataLoader.barterCatalog.containsKey(buy.itemCode);
            }
            if (inCatalog) {
                homeworkTasks.put(buy.itemCode, buy.buyCount > 0);
                listed = true;
            }
        }
        if (listed) {
            sendHomeworkTasks();
        }
    }

    // Parser thread: queues the own character's homework tasks as one character_update change.
    private void sendHomeworkTasks() {
        long self = activeCharacterKey.get();
        if (self <= 0L) {
            return;
        }
        try {
            JSONArray tasks = new JSONArray();
            for (Map.Entry<String, Boolean> task : homeworkTasks.entrySet()) {
                tasks.put(new JSONObject().put("name", task.getKey()).put("done", task.getValue()));
            }
            JSONObject character = new JSONObject().put("characterKey", String.valueOf(self)).put("name", selfName)
                    .put("tasks", tasks);
            JSONArray changes = new JSONArray().put(new JSONObject().put("kind", "character_update").put("character", character));
            homeworkChangesJson = changes.toString();
            queueHomeworkChanges(changes, "incremental");
        } catch (JSONException error) {
            appendLog("homework changes " + error.getMessage());
        }
    }

    // Parser thread: a buff put on (or gone from) an actor, for the item guard's food and potion
    // checks.
    private void onBuffUsed(long actor, long buffId, boolean added) {
        itemGuard.onItemUsed(actor, actor, activeCharacterKey.get(), buffId, added, System.currentTimeMillis());
        reportItemWarning();
    }

    // Parser thread: a chat line raises the keyword alert when it holds the keyword of a saved
    // rule (MainActivity's keyword page) that lists its channel ("server" and "world" are one) and,
    // for a line that names the sender's server, lists that server too. The chat records hold the
    // channel key, its label, the sender, the text and the server in CharacterInfo's fields.
    private void onChatLines(ArrayList<CharacterInfo> lines) {
        ArrayList rules = MainActivity.loadKeywordRules(this);
        for (CharacterInfo line : lines) {
            String channel = "server".equals(line.characterName) ? "world" : line.characterName;
            if (!Prefs.isKeywordChannelEnabled(this, channel)) {
                continue;
            }
            for (Object item : rules) {
                KeywordRuleDraft rule = (KeywordRuleDraft) item;
                boolean listed = rule.targets.contains(channel) || "world".equals(channel) && rule.targets.contains("server");
                HashSet<String> servers = new HashSet<>();
                for (Object server : rule.servers) {
                    servers.add(((String) server).toLowerCase(Locale.ROOT));
                }
                if (listed && (line.server.isEmpty() || servers.contains(line.server.toLowerCase(Locale.ROOT)))
                        && Prefs.containsIgnoreCase(line.job, rule.keyword)) {
                    String sender = line.server.isEmpty() ? line.guildName : line.guildName + " (" + line.server + ")";
                    notifier.showAlert("keyword", UiStrings.lookup("키워드 알림"),
                            "[" + UiStrings.lookup(line.accountCode) + "] " + sender + ": " + line.job);
                    break;
                }
            }
        }
    }

    // Parser thread: the processing alert. An entry is finished when it was in a table's queue and
    // is gone from that table's next update (entries told apart by both their fields). The
    // condition "item" alerts whenever entries of a table finish, "table" when a table's queue
    // empties (with the entries still queued elsewhere) and "all_tables" when the last queue does.
    private void onQueueUpdates(ArrayList<IdWithMembers> queues) {
        String condition = Prefs.normalizeTargetType(Prefs.getPrefs(this).getString("processing_condition", "table"));
        LinkedHashMap<Long, Integer> finishedAt = new LinkedHashMap<>();
        for (IdWithMembers queue : queues) {
            ArrayList<String> entries = new ArrayList<>();
            for (Object member : queue.members) {
                entries.add(((ClampedRange) member).start + "/" + ((ClampedRange) member).length);
            }
            ArrayList<String> previous = processingQueues.put(queue.groupId, entries);
            int finished = 0;
            if (previous != null) {
                ArrayList<String> left = new ArrayList<>(entries);
                for (String entry : previous) {
                    finished += left.remove(entry) ? 0 : 1;
                }
            }
            processingDone.merge(queue.groupId, finished, Integer::sum);
            finishedAt.put(queue.groupId, finished);
        }
        int queued = 0;
        int emptied = 0;
        int doneAll = 0;
        for (Map.Entry<Long, ArrayList<String>> table : processingQueues.entrySet()) {
            queued += table.getValue().size();
            emptied += table.getValue().isEmpty() ? 1 : 0;
            doneAll += processingDone.get(table.getKey());
        }
        for (Map.Entry<Long, Integer> finished : finishedAt.entrySet()) {
            int left = processingQueues.get(finished.getKey()).size();
            int done = processingDone.get(finished.getKey());
            String table = UiStrings.lookup("제작대 ") + finished.getKey();
            if (finished.getValue() == 0) {
                continue;
            } else if ("item".equals(condition)) {
                notifier.showAlert("processing_complete", UiStrings.lookup("[가공 완료] ") + table,
                        UiStrings.format("{0}개 완료 | 완료 {1}개, 남음 {2}개", finished.getValue(), done, left));
            } else if (left == 0 && "table".equals(condition)) {
                notifier.showAlert("processing_complete", UiStrings.lookup("[가공 완료] ") + table,
                        UiStrings.format("제작대 완료 | 완료 {0}개, 남음 {1}개", done, queued));
            } else if (left == 0 && queued == 0) {
                notifier.showAlert("processing_complete", UiStrings.lookup("[가공 완료] 전체 제작대"),
                        UiStrings.format("{0} 완료 | 완료 {1}개, 남음 {2}개\n전체 {3}/{4} 제작대 완료",
                                table, doneAll, queued, emptied, processingQueues.size()));
                return;
            }
        }
    }

    // Parser thread: the gathering-search alert. A shortcut or auto-play packet with a gather key
    // starts a search for its gatherable; a successful gathering ends it with "<name> 채집 완료",
    // and a failed, cancelled or aborted gathering or the shortcut's removal with the search's end.
    private void onGatheringEvent(long id, byte[] body) {
        if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ShortCut_AddActiveShortCut_REPL")
                || GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ShortCut_UpdateActiveShortCut_REPL")
                || GameDataLoader.matchesPacket(id, "GC", "REPLICATION_AutoPlay_UpdateAutoPlayTarget_REPL")) {
            for (String token : AppDataUtils.toPrintableAscii(body).split("\u0000")) {
                if (token.contains("_Gather_")) {
                    gatherSearch = AppDataUtils.stripGatherPrefix(token);
                }
            }
            return;
        }
        String name = gatherSearch;
        if (name == null) {
            return;
        }
        gatherSearch = null;
        String message;
        if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_GatheringState_SuccessGathering_REPL")) {
            message = (name.isEmpty() ? UiStrings.lookup("채집물") : name) + UiStrings.lookup(" 채집 완료");
        } else {
            message = name.isEmpty() ? UiStrings.lookup("채집물 탐색이 종료되었습니다.") : name + UiStrings.lookup(" 탐색이 종료되었습니다.");
        }
        notifier.showAlert("gather_search_complete", UiStrings.lookup("[채집물 탐색]"), message);
    }

    // A measurement starts a new fight for the item guard: armed, with no warning sent.
    private void armItemGuard() {
        synchronized (itemGuard) {
            itemGuard.resetTurn();
            itemGuard.pendingWarning = true;
            itemWarningSent = false;
        }
    }

    // Sends the item guard's warning of this fight (it keeps the first) to the notification path
    // once.
    private void reportItemWarning() {
        String message;
        synchronized (itemGuard) {
            if (!itemGuard.warned || itemWarningSent) {
                return;
            }
            itemWarningSent = true;
            message = itemGuard.warningMessage;
        }
        notifier.showAlert("character_check", UiStrings.lookup("캐릭터 체크"), UiStrings.lookup(message));
    }

    // The figures the DPS broadcast shows: the chosen user target's, or else the own character's.
    private boolean isShown(long actor) {
        long target = userTargetId;
        return target > 0L ? actor == target : isFocus(actor);
    }

    /** Applies a relay presence_snapshot: its players become the roster. */
    public void updatePlayerRoster(JSONObject message) {
        JSONArray players = message.optJSONArray("players");
        relayPlayers.clear();
        for (int i = 0; players != null && i < players.length(); i++) {
            addRelayPlayer(players.optJSONObject(i));
        }
    }

    /** Applies a relay presence_update: a player came online or left. */
    public void updatePlayerEntry(JSONObject message) {
        JSONObject player = message.optJSONObject("player");
        if (message.optBoolean("online", true)) {
            addRelayPlayer(player);
        } else {
            relayPlayers.remove(relayPlayerId(player));
        }
    }

    private void addRelayPlayer(JSONObject player) {
        long id = relayPlayerId(player);
        if (id <= 0L || id == activeCharacterKey.get()) {
            return;
        }
        relayPlayers.put(id, player);
        String name = player.optString("player_name", "").trim();
        if (!name.isEmpty()) {
            characterNames.put(id, name);
        }
        String server = player.optString("server_name", "").trim();
        if (!server.isEmpty()) {
            serverNames.put(id, server);
        }
    }

    // A relay player's key as RelayMessageHandler takes it: player_id, else self_code.
    private static long relayPlayerId(JSONObject player) {
        if (player == null) {
            return 0L;
        }
        long id = player.optLong("player_id", 0L);
        return id > 0L ? id : player.optLong("self_code", 0L);
    }

    /**
     * Counts one hit another player's client relayed ({type:"hit", target_id, damage, flags,
     * skill_id}, flags as in CHANNEL_ShowDamageFloater_NTF) as that player's damage, on the parser
     * thread like the own packets.
     */
    public void processCombatEvent(JSONObject event, long senderId) {
        long target = event.optLong("target_id", 0L);
        long damage = event.optLong("damage", 0L);
        if (senderId <= 0L || target <= 0L || damage <= 0L) {
            return;
        }
        int flags = event.optInt("flags", 0);
        int skillId = event.optInt("skill_id", 0);
        parserExecutor.execute(() -> {
            actorSkills.put(senderId, skillId);
            recordDamage(senderId, target, damage, flags);
        });
    }

    // Parser thread: keeps an own hit for the relay while the relay runs.
    private void queueRelayHit(long attacker, long target, long damage, int flags, int skillId) {
        if (relayClient == null || attacker != activeCharacterKey.get()) {
            return;
        }
        try {
            relayOutbox.add(new JSONObject().put("type", "hit").put("target_id", target).put("damage", damage)
                    .put("flags", flags).put("skill_id", skillId));
        } catch (JSONException ignored) {
        }
    }

    /*
     * Runs the relay client while party share is on, the capture runs and the channel session is
     * known, and stops it otherwise. A new session or identity is sent again with identify, which
     * moves the client to that session.
     */
    private synchronized void updateRelay() {
        String session = mapSession;
        if (!partyShareEnabled || !running.get() || session == null) {
            stopRelay();
            return;
        }
        long self = activeCharacterKey.get();
        Long id = self > 0L ? self : null;
        RelayClient client = relayClient;
        if (client == null) {
            client = new RelayClient(new RelayMessageHandler(this), new RelayMessageHandler(this));
            try {
                client.serverUri = RelayClient.toUri(RELAY_HOST);
            } catch (URISyntaxException error) {
                appendLog("[RELAY] bad address " + error.getMessage());
                client.executor.shutdown();
                return;
            }
            setRelayIdentity(client, session, id);
            client.shareEnabled = true;
            client.running.set(true);
            client.reconnectTask = client.executor.scheduleWithFixedDelay(new HeartbeatTask(client, 0), 0L, 5L, TimeUnit.SECONDS);
            client.heartbeatTask = client.executor.scheduleWithFixedDelay(new HeartbeatTask(client, 1), 15L, 15L, TimeUnit.SECONDS);
            RelayClient started = client;
            client.executor.scheduleWithFixedDelay(() -> flushRelayEvents(started), 1L, 1L, TimeUnit.SECONDS);
            relayClient = client;
        } else if (!session.equals(client.session) || !Objects.equals(id, client.playerId) || !selfName.equals(client.playerName)
                || !selfMapName.equals(client.mapName)) {
            setRelayIdentity(client, session, id);
            relayProfileSentOn = null;
            client.executor.execute(client::sendIdentify);
        }
    }

    private void setRelayIdentity(RelayClient client, String session, Long id) {
        client.session = session;
        client.playerName = selfName;
        client.mapName = selfMapName;
        client.selfCode = id;
        client.playerId = id;
    }

    // Withdraws the shared profile and stops the relay client and its thread.
    private synchronized void stopRelay() {
        RelayClient client = relayClient;
        if (client == null) {
            return;
        }
        relayClient = null;
        relayProfileSentOn = null;
        relayOutbox.clear();
        relayPlayers.clear();
        try {
            sendRelayEvent(client, new JSONObject().put("type", "profile_share_clear"));
        } catch (JSONException | RuntimeException error) {
            appendLog("[RELAY] profile clear " + error.getClass().getSimpleName());
        }
        client.stop();
        client.executor.shutdown();
    }

    // The relay client's thread, each second: shares the own profile once per connection and
    // identity, then sends the own hits kept since the last run as one battle_batch.
    private void flushRelayEvents(RelayClient client) {
        if (!client.isConnected()) {
            relayOutbox.clear();
            return;
        }
        try {
            Object connection = client.connection;
            if (relayProfileSentOn != connection && client.playerId != null) {
                JSONObject profile = new JSONObject().put("PlayerId", client.playerId).put("PlayerName", client.playerName)
                        .put("MapName", client.mapName).put("Level", selfLevel).put("Power", selfPower);
                sendRelayEvent(client, new JSONObject().put("type", "profile_share").put("visibility", "session").put("snapshot", profile));
                relayProfileSentOn = connection;
            }
            JSONArray events = new JSONArray();
            for (JSONObject event = relayOutbox.poll(); event != null; event = relayOutbox.poll()) {
                events.put(event);
            }
            if (events.length() > 0) {
                sendRelayEvent(client, new JSONObject().put("type", "battle_batch").put("events", events));
            }
        } catch (JSONException | RuntimeException error) {
            appendLog("[RELAY] send " + error.getClass().getSimpleName());
        }
    }

    private static void sendRelayEvent(RelayClient client, JSONObject event) throws JSONException {
        client.sendMessage(new JSONObject().put("type", "relay_event").put("session", client.session).put("event", event));
    }
}
