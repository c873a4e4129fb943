/*
 * The capture service: a VpnService that takes the game's traffic, frames it into packets, hands
 * the combat packets to their parsers, keeps the DPS measurement and broadcasts the results to the
 * main screen. onStartCommand handles the actions the app sends (START and STOP of the capture,
 * STATS_START, STATS_STOP, STATS_TIMER_2M and STATS_RESET of the measurement, THEME_CHANGED and
 * UI_SYNC).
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
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.binary.BinaryParser;
import app.binary.BuffLog;
import app.binary.ByteBufferReader;
import app.binary.CombatStats;
import app.binary.GameDataLoader;
import app.binary.RawEvent;
import app.binary.SkillKey;
import app.binary.StatAccumulator;
import app.binary.UiStrings;
import app.overlay.BuffView;
import app.overlay.ChunkSendTask;
import app.overlay.FrameCache;
import app.overlay.MultiComparator;

import com.m1i.lli.capture.model.PayloadChunk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
    /** The same flag as captureActive. */
    public final AtomicBoolean statsRunning = captureActive;
    /** Set while a battle record is being saved or uploaded. */
    public final AtomicBoolean dpsSnapshotBusy = new AtomicBoolean(false);
    /** The own character's id, 0 until the personal data packet names it. */
    public final AtomicLong activeCharacterKey = new AtomicLong(0L);
    /** Hex text of the current channel's session, null before the first channel. */
    public volatile String mapSession;
    /** Character names by actor id. */
    public final Map<Long, String> appNames = new ConcurrentHashMap<>();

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
                break;
            case "com.m1i.lli.action.STOP":
                stopCapture();
                stopTunnel();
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
                // The theme shows only in the overlay windows; with none open there is nothing to
                // restyle.
                break;
            case "com.m1i.lli.action.UI_SYNC":
                sendDpsBroadcast();
                sendIdentityBroadcast();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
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
        String name = appNames.get(id);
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
            } else if (readUInt32(buffer, head) != unframedId) {
                position++;
                continue;
            }
            long id = readUInt32(buffer, head);
            int length = readInt32(buffer, head + 4);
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

    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16
                | (data[offset + 3] & 255) << 24;
    }

    private static long readUInt32(byte[] data, int offset) {
        return readInt32(data, offset) & 0xFFFFFFFFL;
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
     * - CHANNEL_MyCharacterPersonalData_NTF: the character record BinaryParser.parseFile reads.
     * - CHANNEL_EnteringChannel_NTF: long channel session, string map code.
     * - CHANNEL_AppearingCharacter_NTF: long actor, string character name.
     * - CHANNEL_AppearingAutomaton_NTF: long actor, long owner; its damage counts for the owner.
     * - CHANNEL_AppearingNPC_NTF: long actor, long monster id.
     * - REPLICATION_ActorBuff_Add_REPL and _Refresh_REPL: long actor, long buff id, int stack,
     *   int duration in ms; REPLICATION_ActorBuff_Expire_REPL: long actor, long buff id.
     * - REPLICATION_ActorBreak_BreakOccurred_REPL and _BreakEnded_REPL: long actor.
     * The combat packets all come from the server, so client to server packets stop here.
     */
    private void dispatchPacket(long id, boolean outbound, byte[] body, int conn) {
        if (outbound) {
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
                actorSkills.put(reader.readLong(), reader.readInt());
            } else if (id == GameDataLoader.personalDataId) {
                CombatStats character = BinaryParser.parseFile(body);
                if (character != null) {
                    activeCharacterKey.set(character.id);
                    selfName = character.title;
                    sendIdentityBroadcast();
                }
            } else if (id == GameDataLoader.enteringChannelId) {
                long session = reader.readLong();
                String mapCode = reader.readString();
                String mapName = GameDataLoader.getItemName(mapCode);
                mapSession = String.format(Locale.US, "%016X", session);
                selfMapName = mapName != null ? mapName : mapCode;
                mapPacketReceived = true;
                sendIdentityBroadcast();
            } else if (id == GameDataLoader.appearingCharacterId) {
                appNames.put(reader.readLong(), reader.readString());
            } else if (id == GameDataLoader.appearingAutomatonId) {
                automatonOwners.put(reader.readLong(), reader.readLong());
            } else if (GameDataLoader.matchesPacket(id, "GC", "CHANNEL_AppearingNPC_NTF")) {
                long actor = reader.readLong();
                String name;
                synchronized (GameDataLoader.lock) {
                    name = (String) GameDataLoader.monsterNames.get(reader.readLong());
                }
                monsterNames.put(actor, name != null ? name : "");
            } else if (id == GameDataLoader.buffAddId || id == GameDataLoader.buffRefreshId) {
                recordBuff(id == GameDataLoader.buffAddId ? 2 : 3, reader.readLong(), reader.readLong(), reader.readInt(),
                        reader.readInt());
            } else if (id == GameDataLoader.buffExpireId) {
                recordBuff(4, reader.readLong(), reader.readLong(), 0, 0);
            } else if (GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakOccurred_REPL")
                    || GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakEnded_REPL")) {
                long actor = reader.readLong();
                boolean occurred = GameDataLoader.matchesPacket(id, "GC", "REPLICATION_ActorBreak_BreakOccurred_REPL");
                if (captureActive.get()) {
                    combatLog.addTimedBuff(System.currentTimeMillis(), actor, occurred);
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
        boolean isDot = (flags & 16) != 0;
        boolean crit = (flags & 1) != 0;
        boolean addHit = (flags & 2) != 0;
        boolean power = (flags & 4) != 0;
        boolean fast = (flags & 8) != 0;
        Integer skill = actorSkills.get(attacker);
        int skillId = skill != null ? skill : 0;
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
                    if (isFocus(id)) {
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
                    if (isFocus(key.userId)) {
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
        putIdentity(intent);
        sendBroadcast(intent);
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
        } catch (RuntimeException error) {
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

    // ---- Records, homework queue, relay and resources ----
}
