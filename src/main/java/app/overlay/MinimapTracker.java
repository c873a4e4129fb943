/*
 * Keeps the state behind a minimap overlay that is fed by captured game packets. It tracks entity
 * positions, collectible landmarks of three kinds ("imp", "bird", "cat") and the X/O marks on a
 * 3x3 board of entities. The synchronized handlers (onEntityPacket, onActionPacket, onBuffPacket,
 * onNameUpdate, onScopeChanged, markVisible, setZone) update the shared maps under the instance
 * lock, and computeSnapshot reads them to build waypoints and a suggested cell. A landmark moves
 * from pending (due after PENDING_DELAY_MS) to confirmed, and confirmed keys are saved in
 * SharedPreferences under kind|characterScope|zoneKey. Saving and reloading do nothing until both
 * scope and zone key are non-empty. Helpers such as computeSnapshot, addSighting and
 * confirmPending are not synchronized themselves.
 */
package app.overlay;

import android.content.SharedPreferences;

import app.binary.BinaryParser;
import app.binary.EntityPosition;
import app.binary.CaptureFilter;
import app.binary.CellPick;
import app.binary.DispatchPredicate;
import app.binary.EntityPredicate;
import app.binary.GameDataLoader;
import app.binary.LongFieldGetter;
import app.binary.RegionConfig;
import app.event.ClusterResult;
import app.replication.ReplicationSpec;

import com.m1i.lli.capture.CaptureService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MinimapTracker {
	/**
	 * indexOfId(startEventIds, startMs) + 1 in onBuffPacket turns a match into stage 1..6, so the
	 * order of the entries sets the stage numbers.
	 */
	public static final long[] startEventIds = {1791041054L, 324458883L, 948487208L, 1324307937L, 597598050L, 1369085966L};
	/**
	 * Entry i stands for stage i + 1 in resolveStage and onActionPacket. For example, stageIds[2]
	 * maps to role 3.
	 */
	public static final long[] stageIds = {1830405861L, 1274302744L, 657414607L, 1460758020L, 1378134919L, 1714131206L};
	/**
	 * resolveStage gives an entity whose actor id is listed here level 1 and role 0.
	 */
	public static final long[] bossIds = {1300651826L, 672534788L, 1140340684L, 884324488L, 2126969733L, 208839856L};
	/**
	 * Row i begins with stageIds[i], and resolveStage matches any id in row i to stage i + 1.
	 */
	public static final long[][] stageSubIds = {{1830405861L, 1605111302L, 1658215162L}, {1274302744L, 203335674L, 1247232909L},
			{657414607L, 1766595388L, 1286912533L}, {1460758020L, 1656768943L, 405717129L},
			{1378134919L, 603710911L, 1139677387L}, {1714131206L, 1606760665L, 1620782074L}};
	/**
	 * onEntityPacket puts entities with these actor ids into excludedIds, which also supplies the
	 * boss candidates in computeSnapshot.
	 */
	public static final long[] altIds = {708909905L, 128765034L, 189634038L};
	/**
	 * onEntityPacket adds an entity whose actor id is listed here to activeIds, which makes it a
	 * board cell candidate.
	 */
	public static final long[] targetIds = {1198485960L, 356437746L, 1794015118L, 1097633393L, 306904873L, 1883970822L,
			1381072337L, 1692178303L, 563460531L, 1207404335L, 1988286054L, 961375943L, 1938127041L, 1154953453L,
			508735886L, 768908524L, 946609438L, 2060602942L, 1052203436L, 455959373L, 399450991L, 1287205357L,
			772769236L, 793421270L, 1631626725L, 785209508L, 1369467432L};
	/**
	 * Union of the boss, stage-sub, alt and target ids built in the static block. onEntityPacket
	 * zeroes any actor id outside it.
	 */
	public static final Set knownActorIds;

	/**
	 * A buff with this id in onBuffPacket clears the transient board state.
	 */
	private static final long KIND_PROPHONY = 1916205404L;
	/**
	 * An id equal to this value counts as mark 1 (X) in entity, action and buff packets.
	 */
	private static final long KIND_ACHORUNI = 1651942046L;
	/**
	 * An id equal to this value counts as mark 2 (O) in entity, action and buff packets.
	 */
	private static final long KIND_DURABIL = 754651112L;
	/**
	 * Marker states written by appendMarkers: OPENED for seen keys, PENDING for confirmed keys,
	 * EMPTY otherwise.
	 */
	private static final int MARKER_EMPTY = 0;
	private static final int MARKER_OPENED = 1;
	private static final int MARKER_PENDING = 2;
	/**
	 * A landmark that stays in range must wait this long in a pending map before confirmPending
	 * may confirm it.
	 */
	private static final long PENDING_DELAY_MS = 1_200L;
	/**
	 * onBuffPacket trims recentActions to this many entries by dropping the oldest first.
	 */
	private static final int ACTION_LOG_LIMIT = 12;

	/**
	 * Obtained in the constructor. It stores last_character_scope and one string set of confirmed
	 * keys per kind, scope and zone.
	 */
	public final SharedPreferences prefs;
	/**
	 * Maps an entity id to its MapEntity. Entries are created lazily through computeIfAbsent with
	 * ValueMapper(6), and only resetAll removes them.
	 */
	public final HashMap entities = new HashMap();
	public float playerX;
	public float playerY;
	public float playerHeading;
	public boolean hasPlayerPos;
	/**
	 * The three assigned maps link an entity id to the landmark key it was matched to, so unassign
	 * can find the key later.
	 */
	public final HashMap impAssigned = new HashMap();
	public final HashMap birdAssigned = new HashMap();
	public final HashMap catAssigned = new HashMap();
	/**
	 * Holds NamedRecords for sightings that arrived while the zone had no landmarks of their kind.
	 * setZone replays them.
	 */
	public final ArrayList pendingSightings = new ArrayList();
	/**
	 * The seen sets hold landmark keys currently matched to a live sighting. appendMarkers shows
	 * these keys as opened.
	 */
	public final HashSet impSeen = new HashSet();
	public final HashSet birdSeen = new HashSet();
	public final HashSet catSeen = new HashSet();
	/**
	 * The pending maps hold landmark key to the time in ms when confirmPending may confirm it.
	 */
	public final HashMap impPending = new HashMap();
	public final HashMap birdPending = new HashMap();
	public final HashMap catPending = new HashMap();
	/**
	 * The confirmed sets are the persisted keys. They are reloaded from prefs whenever the scope
	 * or zone changes.
	 */
	public final HashSet impConfirmed = new HashSet();
	public final HashSet birdConfirmed = new HashSet();
	public final HashSet catConfirmed = new HashSet();
	/**
	 * Maps an entity id to the SpanCounters written for it by onBuffPacket. Only resetAll clears
	 * it.
	 */
	public final HashMap activeAttempts = new HashMap();
	/**
	 * Keyed by strings such as "spawn:…", "buff:…" and "action:…". In each BuffEntry,
	 * appliedDamage holds the entity id, stacks holds the mark (1 or 2) and uptimeMs holds an
	 * eventSeq number; the newest number wins.
	 */
	public final HashMap trackedEvents = new HashMap();
	/**
	 * Entities seen with a target actor id. They are candidate board cells in computeSnapshot.
	 */
	public final HashSet activeIds = new HashSet();
	/**
	 * Alt-id entities. isValidTarget rejects them, and they are the boss candidates.
	 */
	public final HashSet excludedIds = new HashSet();
	/**
	 * TimingRecords from buff packets: startMs holds the entity, endMs the source, count the mark
	 * and durationMs the capture time.
	 */
	public final ArrayList recentActions = new ArrayList();
	/**
	 * Maps an upper-cased buff or skill name to the entity it was last applied to.
	 */
	public final HashMap buffOwners = new HashMap();
	/**
	 * When targetLocked is set, targetEntity overrides the automatic target in computeSnapshot.
	 */
	public long targetEntity;
	public String targetName = "";
	public boolean targetLocked;
	/**
	 * Incremented before each new BuffEntry, so a larger uptimeMs always means a later event.
	 */
	public long eventSeq;
	/**
	 * Diagnostic counters. Each handler increments its count on entry and its hits counter only
	 * when the packet matched.
	 */
	public long resetCount;
	public long inboundMoveCount;
	public long inboundMoveHits;
	public long outboundMoveCount;
	public long outboundMoveHits;
	public long positionCount;
	public long positionHits;
	public long packetCount;
	public long parsedCount;
	public long buffPacketCount;
	public long buffHits;
	public long actionCount;
	public long actionHits;
	/**
	 * Upper-cased zone name and suffix plus the trimmed display name. zoneKey is resolved from
	 * them and selects the landmark lists and storage keys.
	 */
	public String zoneName = "";
	public String zoneDisplayName = "";
	public String zoneSuffix = "";
	public String zoneKey = "";
	/**
	 * Scope part of the storage keys. It is restored from prefs on construction and replaced in
	 * onScopeChanged.
	 */
	public String characterScope = "";
	/**
	 * The focused entity. isFocused treats it as focused, and upsertEntity runs landmark expiry
	 * when it moves.
	 */
	public long currentEntityId;

	static {
		// The stageIds values enter the set through the stageSubIds rows. startEventIds are not
		// added, so they never pass the actor filter unless listed elsewhere.
		HashSet ids = new HashSet();
		addIds(ids, bossIds);
		for (int i = 0; i < 6; i++) {
			addIds(ids, stageSubIds[i]);
		}
		addIds(ids, altIds);
		addIds(ids, targetIds);
		knownActorIds = Collections.unmodifiableSet(ids);
	}

	/**
	 * The preferences file name passes through RegionConfig.regionSuffix, so each region has its
	 * own store. The last scope is read back at once, but the confirmed sets stay empty until the
	 * zone is set.
	 */
	public MinimapTracker(CaptureService service) {
		prefs = service.getSharedPreferences(RegionConfig.regionSuffix("laymini_minimap_progress"), 0);
		characterScope = trimOrEmpty(prefs.getString("last_character_scope", ""));
	}

	/**
	 * Checks boss first (level 1, role 0), then stages 1 to 6 in order. Stage i matches on a
	 * sub-id, on the label built from a fixed prefix and the stage word, or on stageIds[i]
	 * appearing in buffIds. The first match sets level 2 and role i + 1, and no match leaves the
	 * fields unchanged. For example, buffIds holding stageIds[2] with no earlier match gives role
	 * 3.
	 */
	public static void resolveStage(MapEntity entity, List buffIds) {
		long actorType = entity.actorType;
		String name = trimOrEmpty(entity.label).trim();
		if (indexOfId(bossIds, actorType) >= 0 || "\uc0ac\ud558\uae34 \uc815\uc608 \ud22c\ucc3d\ubcd1".equals(name)) {
			entity.level = 1;
			entity.role = 0;
			return;
		}

		for (int i = 0; i < 6; ++i) {
			int current = i + 1;
			String stageName;
			switch (current) {
				case 1:
					stageName = "\ubd88";
					break;
				case 2:
					stageName = "\uc5bc\uc74c";
					break;
				case 3:
					stageName = "\ubc88\uac1c";
					break;
				case 4:
					stageName = "\uc5b4\ub460";
					break;
				case 5:
					stageName = "\ub3c5";
					break;
				case 6:
					stageName = "\uc815\uc2e0";
					break;
				default:
					stageName = "";
					break;
			}

			if (indexOfId(stageSubIds[i], actorType) >= 0 || ("\uc0ac\ud558\uae34 \uc8fc\uc220\uc0ac [" + stageName + "]").equals(name)) {
				entity.level = 2;
				entity.role = current;
				break;
			}

			long stageId = stageIds[i];
			boolean hasStageId = false;
			// A null or empty buff list only skips the buff test. The id and label tests still
			// run.
			if (buffIds != null && !buffIds.isEmpty()) {
				for (Long buffId : (List<Long>) buffIds) {
					// Null entries are skipped before unboxing, which avoids a
					// NullPointerException.
					if (buffId == null || buffId != stageId) {
						continue;
					}
					hasStageId = true;
					break;
				}
			}

			if (hasStageId) {
				entity.level = 2;
				entity.role = current;
				break;
			}
		}
	}

	/**
	 * Maps a server-to-client movement packet id to the pair of ints its ReplicationSpec carries.
	 * EnsurePosition is the only type whose second value is -1, and unknown packets give null.
	 */
	public static ReplicationSpec replicationSpecFor(long packetId) {
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_BeginAutoMove_REPL")) {
			return new ReplicationSpec(16, 24);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_BeginForcedMove_REPL")) {
			return new ReplicationSpec(10, 18);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_BeginManualMove_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_BeginPathMove_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_EndBasicMove_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_EnsurePosition_REPL")) {
			return new ReplicationSpec(8, -1);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_Stop_REPL")) {
			return new ReplicationSpec(8, 24);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_Teleport_REPL")) {
			return new ReplicationSpec(12, 20);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_UpdateBasicMove_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_UpdateLocation_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_UpdatePathMove_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		if (GameDataLoader.matchesPacket(packetId, "GC", "REPLICATION_Movement_Warp_REPL")) {
			return new ReplicationSpec(8, 16);
		}
		return null;
	}

	/**
	 * The client-to-server counterpart of replicationSpecFor: only RequestAutoMove gets -1, the
	 * other three get 8, and unknown ids give null.
	 */
	public static ChannelMoveSpec channelMoveSpecFor(long packetId) {
		if (GameDataLoader.matchesPacket(packetId, "CG", "CHANNEL_BeginManualMove_NTF")) {
			return new ChannelMoveSpec(8);
		}
		if (GameDataLoader.matchesPacket(packetId, "CG", "CHANNEL_EndManualMove_NTF")) {
			return new ChannelMoveSpec(8);
		}
		if (GameDataLoader.matchesPacket(packetId, "CG", "CHANNEL_RequestAutoMove_NTF")) {
			return new ChannelMoveSpec(-1);
		}
		if (GameDataLoader.matchesPacket(packetId, "CG", "CHANNEL_UpdateManualMove_NTF")) {
			return new ChannelMoveSpec(8);
		}
		return null;
	}

	public static String trimOrEmpty(String value) {
		if (value == null) {
			return "";
		}
		return value.trim();
	}

	/**
	 * Masks the signed little-endian value to unsigned. Bytes FF FF FF FF read as int -1 and
	 * return 4294967295. Out-of-range offsets return 0, which cannot be told apart from a stored
	 * zero.
	 */
	public static long readUInt32(int offset, byte[] body) {
		if (offset >= 0 && offset + 4 <= body.length) {
			return readInt32(offset, body) & 0xffffffffL;
		}
		return 0L;
	}

	/**
	 * Within 29 units (squared distance at most 841), a seen key loses its pending entry and an
	 * unseen, unconfirmed key gets a due time of now + 1200 ms. putIfAbsent keeps the first due
	 * time, so the timer runs from the first approach. Moving out of range removes the entry, so
	 * coming back starts a new wait.
	 */
	public static void expireNearbyEntries(float x, float y, long now, List points, HashSet seen, HashSet confirmed, HashMap pending) {
		for (MapPoint point : (List<MapPoint>) points) {
			float pointX = point.x;
			float pointY = point.y;
			String key = point.key;
			double dist2 = squaredDistance(x, y, pointX, pointY);
			if (dist2 <= 29.0D * 29.0D) {
				if (seen.contains(key)) {
					pending.remove(key);
				} else if (!confirmed.contains(key)) {
					pending.putIfAbsent(key, now + PENDING_DELAY_MS);
				}
			} else {
				pending.remove(key);
			}
		}
	}

	public static void addIds(HashSet set, long[] ids) {
		for (long id : ids) {
			set.add(id);
		}
	}

	public static double squaredDistance(double x1, double y1, double x2, double y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		return dy * dy + dx * dx;
	}

	/**
	 * Returns NaN for out-of-range offsets, so callers can filter with Float.isFinite.
	 */
	public static float readFloat(int offset, byte[] body) {
		if (offset >= 0 && offset + 4 <= body.length) {
			return ByteBuffer.wrap(body, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		}
		return Float.NaN;
	}

	/**
	 * Returns the closest point only if it is within 8 units (squared distance at most 64). An
	 * empty list or a point farther away gives null, and on ties the earlier point wins.
	 */
	public static MapPoint nearestLandmark(List points, float x, float y) {
		double best = Double.MAX_VALUE;
		MapPoint nearest = null;
		for (MapPoint point : (List<MapPoint>) points) {
			double dist = squaredDistance(x, y, point.x, point.y);
			if (dist < best) {
				nearest = point;
				best = dist;
			}
		}
		if (nearest != null && best <= 64.0F) {
			return nearest;
		}
		return null;
	}

	public static int readInt32(int offset, byte[] body) {
		if (offset >= 0 && offset + 4 <= body.length) {
			return ByteBuffer.wrap(body, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
		return 0;
	}

	public static int indexOfId(long[] ids, long id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Layout checked: an int32 length at offset 8, then that many bytes of UTF-16LE text from
	 * offset 12. The length must be positive, even and fit in the body, the text must start with
	 * Quest_Takeout (any case) and end in "_end", and the last four bytes must be zero. A length
	 * of 40 gives 20 characters.
	 */
	public static boolean isQuestTakeoutPacket(byte[] body) {
		if (body.length >= 20) {
			int length = readInt32(8, body);
			if (length > 0 && length <= body.length - 12 && (length & 1) == 0) {
				String name = new String(body, 12, length, StandardCharsets.UTF_16LE).replace("\0", "").trim();
				if (name.regionMatches(true, 0, "Quest_Takeout", 0, 13) && name.toLowerCase(Locale.ROOT).endsWith("_end")
						&& readUInt32(body.length - 4, body) == 0L) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Accepts four forms, all case-insensitive: the bare name, name_Cast, Siren_Abyss_name and
	 * Siren_Abyss_name_Cast. For example, "siren_abyss_tictactoe_x_cast" matches TicTacToe_X.
	 */
	public static boolean matchesSpellName(String buffName, String spellName) {
		String cleanName = buffName.trim();
		return cleanName.equalsIgnoreCase(spellName) || cleanName.equalsIgnoreCase(spellName + "_Cast") ||
				cleanName.equalsIgnoreCase("Siren_Abyss_" + spellName) ||
				cleanName.equalsIgnoreCase("Siren_Abyss_" + spellName + "_Cast");
	}

	/**
	 * Position and label are stored even outside the zone. Stage resolution and board
	 * classification run only when isInZone is true.
	 */
	public final synchronized void onEntityPacket(String nameHint, byte[] body) {
		++packetCount;

		Set knownIds = knownActorIds;
		EntityPosition range = BinaryParser.parseFlagged(body);
		EntityPosition update;
		if (range == null) {
			update = null;
		} else {
			long actorId = range.actorType;
			// actor ids outside the known set are treated as unknown
			long filteredActorId = knownIds != null && !knownIds.isEmpty() && !knownIds.contains(actorId) ? 0L : actorId;
			update = new EntityPosition(filteredActorId, range.entityId, range.x, range.y, range.heading, range.childIds);
		}
		// Unparsable packets and non-positive entity ids leave no trace except packetCount.
		if (update == null || update.entityId <= 0) {
			return;
		}

		++parsedCount;
		MapEntity entity = upsertEntity(update.entityId, update.x, update.y, update.heading);
		entity.actorType = update.actorType;

		if (nameHint != null && !nameHint.trim().isEmpty()) {
			entity.label = nameHint.trim();
		}

		if (!isInZone()) {
			return;
		}

		resolveStage(entity, update.childIds);

		// Actor 0 covers both packets without an actor and ids removed by the known-set filter.
		long actor = entity.actorType;
		if (actor == 0) {
			return;
		}

		boolean isBoss = indexOfId(targetIds, actor) >= 0;
		boolean isAlt = indexOfId(altIds, entity.actorType) >= 0;
		if (isBoss || isAlt) {
			// Before this entity's spawn events are re-added, entries accepted by
			// DispatchPredicate(3, entity) are removed.
			trackedEvents.entrySet().removeIf(new DispatchPredicate(3, entity));
		}

		if (isBoss) {
			activeIds.add(entity.entityId);
			// Each child id equal to an X or O kind becomes a "spawn:entity:child" event. The
			// fixed key makes repeated packets overwrite the entry instead of adding a new one.
			for (Long id : (List<Long>) update.childIds) {
				long value = id;
				int kindFlag;
				if (value == KIND_ACHORUNI) {
					kindFlag = 1;
				} else if (value == KIND_DURABIL) {
					kindFlag = 2;
				} else {
					kindFlag = 0;
				}
				if (kindFlag != 0) {
					BuffEntry buffEntry = new BuffEntry();
					buffEntry.buffName = "spawn:" + entity.entityId + ":" + id;
					buffEntry.appliedDamage = entity.entityId;
					buffEntry.stacks = kindFlag;
					buffEntry.active = true;
					buffEntry.uptimeMs = ++eventSeq;
					trackedEvents.put(buffEntry.buffName, buffEntry);
				}
			}
		} else if (isAlt) {
			excludedIds.add(entity.entityId);
		}
	}

	/**
	 * Names are trimmed and upper-cased the same way onActionPacket builds its "buff:NAME" keys,
	 * so a removal matches the entry that packet created. Removing the locked target's name also
	 * releases the lock.
	 */
	public final synchronized void onBuffRemoved(String buffName) {
		String name = buffName.trim().toUpperCase(Locale.ROOT);
		if (name.isEmpty()) {
			return;
		}
		trackedEvents.remove("buff:" + name);
		buffOwners.remove(name);
		if (name.equals(targetName)) {
			targetEntity = 0;
			targetName = "";
			targetLocked = false;
		}
	}

	/**
	 * startMs is compared against id tables here, not times. A stage id marks the entity level 2
	 * with that stage, and only the X and O ids go on to update the board.
	 */
	public final synchronized void onActionPacket(long entityId, long startMs, String skillName) {
		++actionCount;

		if (!isInZone()) {
			return;
		}

		int stage = indexOfId(stageIds, startMs) + 1;
		if (stage > 0 && entityId > 0) {
			++actionHits;
			MapEntity entity = (MapEntity) entities.computeIfAbsent(entityId, new ValueMapper(6));
			entity.level = 2;
			entity.role = stage;
		}

		int reportHit;
		if (startMs == KIND_ACHORUNI) {
			reportHit = 1;
		} else if (startMs == KIND_DURABIL) {
			reportHit = 2;
		} else {
			reportHit = 0;
		}

		if (reportHit == 0) {
			return;
		}

		long now = System.currentTimeMillis();
		// Before the log is searched, entries accepted by CaptureFilter(15, now) are pruned.
		recentActions.removeIf(new CaptureFilter(15, now));
		// An O action on a focused entity only locks it as the user target and records its owner.
		// No board event is created.
		if (reportHit == 2 && isFocused(entityId)) {
			targetLocked = true;
			targetEntity = entityId;
			targetName = skillName.trim().toUpperCase(Locale.ROOT);
			if (!targetName.isEmpty()) {
				buffOwners.put(targetName, entityId);
			}
			return;
		}

		TimingRecord candidate = null;
		TimingRecord other = null;
		// Scans newest to oldest for records with the same mark. The newest becomes the fallback,
		// and the newest whose source is a valid target is preferred.
		for (int i = recentActions.size() - 1; i >= 0; --i) {
			TimingRecord candidate2 = (TimingRecord) recentActions.get(i);
			if (candidate2.count != reportHit) {
				continue;
			}
			if (other == null) {
				other = candidate2;
			}
			if (isValidTarget(candidate2.endMs)) {
				candidate = candidate2;
				break;
			}
		}

		TimingRecord best = candidate != null ? candidate : other;
		long resolved = pickTargetEntity(entityId, best);
		if (resolved <= 0) {
			return;
		}

		// If the resolved entity's latest mark is the other kind, the action is ignored, so a
		// cell's mark never flips here.
		int lastReport = actionTypeOf(resolved);
		if (lastReport != 0 && lastReport != reportHit) {
			return;
		}

		if (best != null) {
			recentActions.remove(best);
		}

		long refEnd = best != null ? best.endMs : 0;
		// Existing events accepted by EntityFilter for this mark, entity and source are removed
		// before the new one is stored.
		trackedEvents.entrySet().removeIf(new EntityFilter(reportHit, resolved, refEnd));

		String name = skillName.trim().toUpperCase(Locale.ROOT);
		// Unnamed actions are keyed by entity and id, so two unnamed actions on different entities
		// do not overwrite each other.
		String buffName = name.isEmpty() ? "buff:" + entityId + ":" + startMs : "buff:" + name;
		BuffEntry entry = new BuffEntry();
		entry.buffName = buffName;
		entry.appliedDamage = resolved;
		entry.stacks = reportHit;
		entry.uptimeMs = ++eventSeq;
		trackedEvents.put(buffName, entry);

		if (!name.isEmpty()) {
			buffOwners.put(name, resolved);
		}

		// A successful O placement ends any manual target lock.
		if (reportHit == 2) {
			targetLocked = false;
			targetEntity = 0;
			targetName = "";
		}
	}

	/**
	 * Runs resolveStage with no buff ids, so only the boss, sub-id and label tests can set the
	 * stage.
	 */
	public final synchronized void onNameUpdate(long entityId, String name) {
		String cleanName = name.trim();
		if (entityId <= 0 || cleanName.isEmpty()) {
			return;
		}

		MapEntity entity = (MapEntity) entities.computeIfAbsent(entityId, new ValueMapper(6));
		entity.label = cleanName;

		if (!isInZone()) {
			return;
		}

		resolveStage(entity, Collections.emptyList());
	}

	/**
	 * Unknown kinds return null, and every caller checks for null before use.
	 */
	public final HashMap pendingMapFor(String kind) {
		if ("imp".equals(kind)) {
			return impPending;
		}
		if ("bird".equals(kind)) {
			return birdPending;
		}
		if ("cat".equals(kind)) {
			return catPending;
		}
		return null;
	}

	/**
	 * Joins kind, scope and zone key with '|', for example "imp|" + characterScope + "|" +
	 * zoneKey. It has three parts when neither value contains '|'.
	 */
	public final String storageKey(String kind) {
		return kind + "|" + characterScope + "|" + zoneKey;
	}

	/**
	 * A non-finite x or y drops the update entirely. A non-finite heading keeps the previous one.
	 * Each accepted update reschedules the pending landmarks.
	 */
	public final void setPlayerPosition(float x, float y, float heading) {
		if (!Float.isFinite(x) || !Float.isFinite(y)) {
			return;
		}

		playerX = x;
		playerY = y;
		if (Float.isFinite(heading)) {
			playerHeading = heading;
		}

		hasPlayerPos = true;
		expireByDistance(x, y);
	}

	/**
	 * Returns the mark of the newest (highest uptimeMs) non-zero event for the entity, or 0 if
	 * there is none.
	 */
	public final int actionTypeOf(long entityId) {
		BuffEntry best = null;
		for (BuffEntry event : (Collection<BuffEntry>) trackedEvents.values()) {
			if (event.appliedDamage != entityId || event.stacks == 0) {
				continue;
			}
			if (best == null || event.uptimeMs > best.uptimeMs) {
				best = event;
			}
		}
		return best == null ? 0 : best.stacks;
	}

	/**
	 * Tries three tiers in order: an active id, then a known entity, then any id. Within each tier
	 * the primary comes before the candidate's source, and every tier requires isValidTarget. For
	 * example, a valid primary that is not active loses to a valid, active source.
	 */
	public final long pickTargetEntity(long primaryId, TimingRecord candidate) {
		long fallbackId = candidate == null ? 0 : candidate.endMs;
		if (activeIds.contains(primaryId) && isValidTarget(primaryId)) {
			return primaryId;
		}
		if (activeIds.contains(fallbackId) && isValidTarget(fallbackId)) {
			return fallbackId;
		}
		if (entities.containsKey(primaryId) && isValidTarget(primaryId)) {
			return primaryId;
		}
		if (entities.containsKey(fallbackId) && isValidTarget(fallbackId)) {
			return fallbackId;
		}
		if (isValidTarget(primaryId)) {
			return primaryId;
		}
		if (isValidTarget(fallbackId)) {
			return fallbackId;
		}
		return 0;
	}

	/**
	 * Writes a copy of the set and commits synchronously. It is skipped while the scope or zone
	 * key is empty.
	 */
	public final void persistKind(String kind) {
		if (characterScope.isEmpty() || zoneKey.isEmpty()) {
			return;
		}
		HashSet confirmed = confirmedSetFor(kind);
		if (confirmed != null) {
			prefs.edit().putStringSet(storageKey(kind), new HashSet(confirmed)).commit();
		}
	}

	/**
	 * Entity ids below zero are clamped to 0, meaning no focus. The scope becomes ZONE:sceneId
	 * only when both parts are usable; otherwise the old scope is kept.
	 */
	public final synchronized void onScopeChanged(int sceneId, long entityId, String zoneName) {
		long focusId = Math.max(0, entityId);
		// The previous focus stays marked onScreen, so isFocused keeps excluding it from targets
		// after focus moves.
		if (focusId != currentEntityId && currentEntityId > 0) {
			MapEntity old = (MapEntity) entities.get(currentEntityId);
			if (old != null) {
				old.onScreen = true;
			}
		}

		currentEntityId = focusId;
		String zone = trimOrEmpty(zoneName).toUpperCase(Locale.ROOT);
		String nextScope = !zone.isEmpty() && sceneId >= 0
				? zone + ":" + sceneId
				: characterScope;

		// Old keys are migrated before the scope switches, then the new scope is saved and the
		// confirmed sets are reloaded under it.
		if (!nextScope.isEmpty() && !nextScope.equals(characterScope)) {
			migrateScopeKeys(sceneId, zone, nextScope);
			characterScope = nextScope;
			prefs.edit().putString("last_character_scope", characterScope).commit();
			reloadPersistedSets();
		}

		if (currentEntityId > 0) {
			MapEntity focus = (MapEntity) entities.computeIfAbsent(currentEntityId, new ValueMapper(6));
			focus.onScreen = true;
			// If a player position is known, the focus entity is moved onto it. Otherwise a live
			// focus entity supplies the player position.
			if (hasPlayerPos) {
				MapEntity player = upsertEntity(currentEntityId, playerX, playerY, playerHeading);
				player.onScreen = true;
			} else if (focus.alive) {
				setPlayerPosition(focus.x, focus.y, focus.heading);
			}
		}
	}

	/**
	 * Only sets onScreen and never clears it. Visible entities then count as focused, which makes
	 * isValidTarget reject them.
	 */
	public final synchronized void markVisible(Set entityIds) {
		if (entityIds == null) {
			return;
		}
		for (Long visibleId : (Set<Long>) entityIds) {
			if (visibleId == null || visibleId <= 0) {
				continue;
			}
			MapEntity visible = (MapEntity) entities.computeIfAbsent(visibleId, new ValueMapper(6));
			visible.onScreen = true;
		}
		if (currentEntityId > 0) {
			MapEntity focus = (MapEntity) entities.computeIfAbsent(currentEntityId, new ValueMapper(6));
			focus.onScreen = true;
		}
	}

	/**
	 * zoneKey is always refreshed, but a change in display name alone does not count as a zone
	 * change.
	 */
	public final synchronized void setZone(String zoneName, String zoneDisplayName, String zoneSuffix) {
		boolean previousEmpty = this.zoneName.isEmpty() && this.zoneSuffix.isEmpty();
		String cleanName = trimOrEmpty(zoneName).toUpperCase(Locale.ROOT);
		String cleanDisplay = trimOrEmpty(zoneDisplayName);
		String cleanSuffix = trimOrEmpty(zoneSuffix).toUpperCase(Locale.ROOT);
		String cleanKey = ZoneTables.resolveRegion(cleanName, cleanDisplay);
		boolean changed = !cleanName.equals(this.zoneName) || !cleanSuffix.equals(this.zoneSuffix);
		this.zoneName = cleanName;
		this.zoneDisplayName = cleanDisplay;
		this.zoneSuffix = cleanSuffix;
		zoneKey = cleanKey;
		if (!changed) {
			return;
		}

		// sightings collected before the first zone was known are replayed against the new zone
		List<NamedRecord> pending = previousEmpty ? new ArrayList(pendingSightings) : Collections.emptyList();
		++resetCount;

		resetAll(true);

		pendingSightings.addAll(pending);
		// Confirmed sets are reloaded before the replay because addSighting may remove a key from
		// them and persist the result.
		reloadPersistedSets();

		if (!pendingSightings.isEmpty()) {
			ArrayList<NamedRecord> copy = new ArrayList(pendingSightings);
			// The queue is cleared before the replay, because addSighting queues the sighting
			// again if the new zone still has no landmarks of its kind.
			pendingSightings.clear();
			for (NamedRecord sighting : copy) {
				addSighting(sighting.id, sighting.x, sighting.y, sighting.kind);
			}
		}
	}

	/**
	 * Uses the landmark lists for the current zoneKey and an empty list for unknown regions.
	 */
	public final void expireByDistance(float x, float y) {
		long now = System.currentTimeMillis();
		expireNearbyEntries(x, y, now, (List) ZoneTables.shiningItemsByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST), impSeen, impConfirmed, impPending);
		expireNearbyEntries(x, y, now, (List) ZoneTables.birdNestsByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST), birdSeen, birdConfirmed, birdPending);
		expireNearbyEntries(x, y, now, (List) ZoneTables.transformBoxesByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST), catSeen, catConfirmed, catPending);
	}

	/**
	 * Marks the entity alive and sets its position. A move of the focus entity runs landmark
	 * expiry at its coordinates without changing playerX or playerY.
	 */
	public final MapEntity upsertEntity(long entityId, float x, float y, float heading) {
		MapEntity entity = (MapEntity) entities.computeIfAbsent(entityId, new ValueMapper(6));
		entity.x = x;
		entity.y = y;
		entity.alive = true;

		if (Float.isFinite(heading)) {
			entity.heading = heading;
		}

		if (entityId == currentEntityId) {
			entity.onScreen = true;
			expireByDistance(x, y);
		}
		return entity;
	}

	public final HashSet seenSetFor(String kind) {
		if ("imp".equals(kind)) {
			return impSeen;
		}
		if ("bird".equals(kind)) {
			return birdSeen;
		}
		if ("cat".equals(kind)) {
			return catSeen;
		}
		return null;
	}

	/**
	 * A seen key takes precedence over a confirmed one. Unknown kinds add no markers.
	 */
	public final void appendMarkers(ArrayList markers, List points, String kind) {
		HashSet seen = seenSetFor(kind);
		HashSet confirmed = confirmedSetFor(kind);
		if (seen == null || confirmed == null) {
			return;
		}
		for (MapPoint point : (List<MapPoint>) points) {
			int marker;
			if (seen.contains(point.key)) {
				marker = MARKER_OPENED;
			} else if (confirmed.contains(point.key)) {
				marker = MARKER_PENDING;
			} else {
				marker = MARKER_EMPTY;
			}
			markers.add(new MapIcon(point.id, point.x, point.y, marker));
		}
	}

	/**
	 * While the zone has no landmarks of a known kind, the sighting is queued. An earlier record
	 * accepted by EntityPredicate is removed first, and at 128 queued (64 for cat) the oldest of
	 * that kind is dropped; for example, the 129th imp pushes out the first one. Otherwise the
	 * nearest landmark within 8 units is matched.
	 */
	public final void addSighting(long entityId, float x, float y, String kind) {
		List<MapPoint> points = landmarksFor(kind);
		if (points.isEmpty()) {
			if ("imp".equals(kind) || "bird".equals(kind) || "cat".equals(kind)) {
				pendingSightings.removeIf(new EntityPredicate(1, entityId, kind));
				int sameKind = 0;
				for (NamedRecord pending : (List<NamedRecord>) pendingSightings) {
					if (kind.equals(pending.kind)) {
						++sameKind;
					}
				}
				int limit = "cat".equals(kind) ? 64 : 128;
				if (sameKind >= limit) {
					for (int i = 0; i < pendingSightings.size(); ++i) {
						if (kind.equals(((NamedRecord) pendingSightings.get(i)).kind)) {
							pendingSightings.remove(i);
							break;
						}
					}
				}
				pendingSightings.add(new NamedRecord(entityId, x, y, kind));
			}
			return;
		}

		MapPoint nearest = nearestLandmark(points, x, y);
		if (nearest == null) {
			return;
		}

		String key = nearest.key;
		HashMap assigned = assignedMapFor(kind);
		HashSet seen = seenSetFor(kind);
		HashSet confirmed = confirmedSetFor(kind);
		HashMap pending = pendingMapFor(kind);
		if (assigned == null || seen == null || confirmed == null || pending == null) {
			return;
		}

		assigned.put(entityId, key);
		seen.add(key);
		pending.remove(key);
		// Matching a landmark that was previously confirmed removes it from the confirmed set, and
		// the change is persisted.
		if (confirmed.remove(key)) {
			persistKind(kind);
		}
	}

	/**
	 * Builds the board from the newest valid event per entity plus activeIds. It finds the boss
	 * and the target, runs the 3x3 solver, and flags the suggested empty cell. Outside the zone,
	 * or with no live events, the snapshot is empty.
	 */
	public final MapSnapshot computeSnapshot() {
		if (!isInZone()) {
			return new MapSnapshot(Collections.emptyList(), null, 0, 0, 0);
		}

		HashMap liveByEntity = new HashMap();
		for (BuffEntry event : (Collection<BuffEntry>) trackedEvents.values()) {
			if (event.stacks == 0 || !isValidTarget(event.appliedDamage)) {
				continue;
			}
			BuffEntry previous = (BuffEntry) liveByEntity.get(event.appliedDamage);
			// On an equal or older sequence number the stored event stays, so each entity keeps
			// only its latest mark.
			if (previous != null && event.uptimeMs <= previous.uptimeMs) {
				continue;
			}
			liveByEntity.put(event.appliedDamage, event);
		}
		if (liveByEntity.isEmpty()) {
			return new MapSnapshot(Collections.emptyList(), null, 0, 0, 0);
		}

		HashSet candidateIds = new HashSet(activeIds);
		candidateIds.addAll(liveByEntity.keySet());

		ArrayList points = new ArrayList();
		for (Long candidateId : (Set<Long>) candidateIds) {
			if (candidateId == null || !isValidTarget(candidateId)) {
				continue;
			}
			MapEntity entity = (MapEntity) entities.get(candidateId);
			if (entity == null || !entity.alive) {
				continue;
			}
			BuffEntry record = (BuffEntry) liveByEntity.get(candidateId);
			// An entity without an event becomes an empty cell with kind 0.
			points.add(new MapWaypoint(candidateId, entity.x, entity.y, record == null ? 0 : record.stacks, false));
		}
		// Points are ordered by the value LongFieldGetter(3) extracts before counting and solving.
		points.sort(Comparator.comparingLong(new LongFieldGetter(3)));

		int xCount = 0;
		int oCount = 0;
		for (int i = 0; i < points.size(); ++i) {
			int mark = ((MapWaypoint) points.get(i)).status;
			if (mark == 1) {
				++xCount;
			} else if (mark == 2) {
				++oCount;
			}
		}
		// Complete means nine cells with exactly one more X than O, for example 3 X and 2 O.
		boolean complete = points.size() == 9 && xCount == oCount + 1;

		MapEntity boss = null;
		// The boss is the live excluded entity nearest to the mean position of the nine cells. It
		// is only looked for once the board has nine cells and at least one mark.
		if (points.size() == 9 && xCount + oCount > 0 && !excludedIds.isEmpty()) {
			double cx = points.stream().mapToDouble(new AxisAverager(0)).average().orElse(0);
			double cy = points.stream().mapToDouble(new AxisAverager(1)).average().orElse(0);
			double best = Double.MAX_VALUE;
			for (Long excludedId : (Set<Long>) excludedIds) {
				MapEntity candidate = (MapEntity) entities.get(excludedId);
				if (candidate == null || !candidate.alive) {
					continue;
				}
				double dist = squaredDistance(candidate.x, candidate.y, cx, cy);
				if (dist < best) {
					best = dist;
					boss = candidate;
				}
			}
		}
		long bossId = boss == null ? 0 : boss.entityId;

		// A locked user target overrides the automatic one. The automatic target is only computed
		// for a complete board with a boss.
		long userId = targetLocked ? targetEntity : 0;
		long autoTargetId;
		if (userId == 0 && complete && boss != null) {
			// Among the entities EntityLevelPredicate(2) accepts, picks the one nearest the boss, breaks
			// ties with LongFieldGetter(4), and maps it through ValueMapper(8). The result is 0
			// when nothing qualifies.
			autoTargetId = (Long) entities.values().stream().filter(new EntityLevelPredicate(2))
					.min(Comparator.comparingDouble(new DistanceToEntity(boss)).thenComparingLong(new LongFieldGetter(4)))
					.map(new ValueMapper(8))
					.orElse(0L);
		} else {
			autoTargetId = 0;
		}
		long targetId = userId != 0 ? userId : autoTargetId;
		boolean autoFocused = userId == 0 && autoTargetId != 0;
		MapEntity focus = (MapEntity) entities.get(targetId);

		CellPick pick = null;
		// The solver runs only for a locked target or a complete board.
		if (targetLocked || complete) {
			ArrayList cells = new ArrayList(points.size());
			for (MapWaypoint point : (List<MapWaypoint>) points) {
				cells.add(new GridCell(point.id, point.x, point.z, point.status));
			}
			Double focusX = focus == null ? null : (double) focus.x;
			Double focusY = focus == null ? null : (double) focus.y;

			// one cell per id, positioned cells only
			LinkedHashMap uniqueCells = new LinkedHashMap();
			for (GridCell cell : (List<GridCell>) cells) {
				if (cell != null && cell.id != 0 && Double.isFinite(cell.x) && Double.isFinite(cell.y)) {
					uniqueCells.put(cell.id, cell);
				}
			}
			ArrayList grid = new ArrayList(uniqueCells.values());

			// a 3x3 board has eight lines of three; the centre is the only cell on four of them
			ClusterResult cluster = null;
			if (grid.size() == 9) {
				// minSpacing is the smallest non-zero distance between any two cells. Coincident
				// cells (0.001 or closer) are ignored.
				double minSpacing = Double.MAX_VALUE;
				for (int first = 0; first < grid.size(); ++first) {
					for (int second = first + 1; second < grid.size(); ++second) {
						GridCell a = (GridCell) grid.get(first);
						GridCell b = (GridCell) grid.get(second);
						double spacing = Math.sqrt(BoardSolver.distanceSquared(a.x, a.y, b.x, b.y));
						if (spacing > 0.001) {
							minSpacing = Math.min(minSpacing, spacing);
						}
					}
				}
				if (Double.isFinite(minSpacing) && minSpacing != Double.MAX_VALUE) {
					// A triple counts as a line when its middle cell lies within 12% of that
					// spacing from the midpoint of the two farthest cells. A spacing of 10 allows
					// 1.2 units.
					double tolerance = minSpacing * 0.12;
					ArrayList lines = new ArrayList();
					// Enumerates all 84 three-cell combinations of the nine cells.
					for (int first = 0; first < grid.size() - 2; ++first) {
						for (int second = first + 1; second < grid.size() - 1; ++second) {
							for (int third = second + 1; third < grid.size(); ++third) {
								int[] triple = {first, second, third};
								int endA = triple[0];
								int endB = triple[1];
								GridCell startCell = (GridCell) grid.get(endA);
								GridCell endCell = (GridCell) grid.get(endB);
								double farthest = BoardSolver.distanceSquared(startCell.x, startCell.y, endCell.x, endCell.y);
								for (int left = 0; left < 3; ++left) {
									for (int right = left + 1; right < 3; ++right) {
										GridCell leftCell = (GridCell) grid.get(triple[left]);
										GridCell rightCell = (GridCell) grid.get(triple[right]);
										double span = BoardSolver.distanceSquared(leftCell.x, leftCell.y, rightCell.x, rightCell.y);
										if (span > farthest) {
											endA = triple[left];
											endB = triple[right];
											farthest = span;
										}
									}
								}
								// Subtracting the two end indices from the sum leaves the middle
								// one. For {0, 4, 8} with ends 0 and 8, the middle is 4.
								int middle = first + second + third - endA - endB;
								double midX = (((GridCell) grid.get(endA)).x + ((GridCell) grid.get(endB)).x) * 0.5;
								double midY = (((GridCell) grid.get(endA)).y + ((GridCell) grid.get(endB)).y) * 0.5;
								GridCell middleCell = (GridCell) grid.get(middle);
								if (Math.sqrt(BoardSolver.distanceSquared(middleCell.x, middleCell.y, midX, midY)) <= tolerance) {
									lines.add(triple);
								}
							}
						}
					}
					// Only a layout with exactly eight lines is accepted, and its centre must be
					// the single cell on the most lines, with at least four. A tie at the top
					// rejects the layout.
					if (lines.size() == 8) {
						int maxLines = 0;
						int ties = 0;
						int center = -1;
						for (int cell = 0; cell < grid.size(); ++cell) {
							int lineCount = 0;
							for (int[] line : (List<int[]>) lines) {
								for (int member : line) {
									if (member == cell) {
										++lineCount;
										break;
									}
								}
							}
							if (lineCount > maxLines) {
								center = cell;
								maxLines = lineCount;
								ties = 1;
							} else if (lineCount == maxLines) {
								++ties;
							}
						}
						if (maxLines >= 4 && ties == 1) {
							cluster = new ClusterResult(lines, center);
						}
					}
				}
			}

			if (cluster != null) {
				ArrayList tttLines = (ArrayList) cluster.groups;
				int anchor = cluster.anchorIndex;
				int cellCount = grid.size();
				int[] marks = new int[cellCount];
				int xCellCount = 0;
				for (int i = 0; i < grid.size(); ++i) {
					if ((marks[i] = ((GridCell) grid.get(i)).mark) == 1) {
						++xCellCount;
					}
				}

				// The solver works only on an unfinished board with 1 to 4 X marks.
				if (!BoardSolver.hasWinningLine(marks, tttLines, 1) && !BoardSolver.hasWinningLine(marks, tttLines, 2)
						&& xCellCount >= 1 && xCellCount <= 4) {
					// Collects the empty non-centre cells where an X would complete a line. These
					// explain a blocking pick.
					HashSet unsafeForX = new HashSet();
					for (int i = 0; i < cellCount; ++i) {
						if (marks[i] == 0 && i != anchor) {
							marks[i] = 1;
							if (BoardSolver.hasWinningLine(marks, tttLines, 1)) {
								unsafeForX.add(i);
							}
							marks[i] = 0;
						}
					}

					// needed is how many X marks remain, out of four. The centre may be suggested
					// only when X already has four or an O there wins at once.
					int needed = Math.max(0, 4 - xCellCount);
					boolean anchorWins = xCellCount >= 4;
					if (!anchorWins && marks[anchor] == 0) {
						marks[anchor] = 2;
						anchorWins = BoardSolver.hasWinningLine(marks, tttLines, 2);
						marks[anchor] = 0;
					}

					boolean hasReference = focusX != null && focusY != null && Double.isFinite(focusX) && Double.isFinite(focusY);
					int bestScore = Integer.MIN_VALUE;
					int bestPriority = Integer.MIN_VALUE;
					double bestDistance = Double.MAX_VALUE;
					int bestCell = -1;
					// Each empty cell is tried as an O. It is ranked first by
					// BoardSolver.bestScore, then by priority, then by distance to the focus
					// entity. With no reference point, all distances are equal and the earlier
					// cell keeps the lead.
					for (int i = 0; i < cellCount; ++i) {
						if (marks[i] != 0) {
							continue;
						}
						int anchorIndex = cluster.anchorIndex;
						if (i == anchorIndex && !anchorWins) {
							continue;
						}
						marks[i] = 2;
						int score = BoardSolver.bestScore(marks, tttLines, anchorIndex, false, needed, needed, 1);
						int priority;
						if (i == anchor) {
							priority = 300;
						} else {
							int lineCount = 0;
							for (int[] line : (List<int[]>) tttLines) {
								for (int cell : line) {
									if (cell == i) {
										++lineCount;
										break;
									}
								}
							}
							// The centre scores 300. On a 3x3 board corners lie on three lines and
							// edges on two, so they score 200 and 100.
							priority = lineCount >= 3 ? 200 : 100;
						}
						double distance;
						if (hasReference) {
							GridCell cell = (GridCell) grid.get(i);
							distance = Math.sqrt(BoardSolver.distanceSquared(cell.x, cell.y, focusX, focusY));
						} else {
							distance = Double.MAX_VALUE;
						}
						marks[i] = 0;
						if (score > bestScore || score == bestScore && priority > bestPriority ||
								score == bestScore && priority == bestPriority && distance < bestDistance) {
							bestCell = i;
							bestDistance = distance;
							bestPriority = priority;
							bestScore = score;
						}
					}

					// The reason text is chosen in this order: the pick wins immediately, it
					// blocks an X line, or neither applies.
					if (bestCell >= 0) {
						marks[bestCell] = 2;
						boolean winsNow = BoardSolver.hasWinningLine(marks, tttLines, 2);
						marks[bestCell] = 0;
						String reason = winsNow ? "\uc989\uc2dc \uc2b9\ub9ac"
								: unsafeForX.contains(bestCell) ? "X \uc2b9\ub9ac \ucc28\ub2e8"
								: "\ucd5c\uc801 \uc704\uce58";
						pick = new CellPick(((GridCell) grid.get(bestCell)).id, reason);
					}
				}
			}
		}

		ArrayList markedPoints = points;
		RouteSelection rankedTarget2 = null;
		// The pick is applied only when it is an empty cell among the points. Otherwise the
		// snapshot carries no route selection.
		if (pick != null) {
			ArrayList marked = new ArrayList(points.size());
			boolean targetMarked = false;
			for (MapWaypoint point : (List<MapWaypoint>) points) {
				boolean isTarget = point.id == pick.id && point.status == 0;
				marked.add(new MapWaypoint(point.id, point.x, point.z, point.status, isTarget));
				targetMarked |= isTarget;
			}
			if (targetMarked) {
				markedPoints = marked;
				rankedTarget2 = new RouteSelection(targetId, bossId, pick.id, autoFocused);
			}
		}

		return new MapSnapshot(markedPoints, rankedTarget2, bossId, userId, autoTargetId);
	}

	/**
	 * Always clears the events, the action log, the name owners and the lock. Passing true also
	 * clears activeIds and excludedIds, while false keeps the known board cells and alt entities.
	 */
	public final void clearTransient(boolean keepTrackedEntities) {
		trackedEvents.clear();
		recentActions.clear();
		buffOwners.clear();
		targetEntity = 0;
		targetName = "";
		targetLocked = false;
		if (keepTrackedEntities) {
			activeIds.clear();
			excludedIds.clear();
		}
	}

	/**
	 * Confirmed sets are not touched here. setZone reloads them right after calling this.
	 */
	public final void resetAll(boolean includePlayerPosition) {
		entities.clear();
		if (includePlayerPosition) {
			playerX = 0;
			playerY = 0;
			playerHeading = 0;
			hasPlayerPos = false;
		}
		impAssigned.clear();
		birdAssigned.clear();
		catAssigned.clear();
		pendingSightings.clear();
		impSeen.clear();
		birdSeen.clear();
		catSeen.clear();
		impPending.clear();
		birdPending.clear();
		catPending.clear();
		activeAttempts.clear();
		clearTransient(true);
	}

	/**
	 * Counts the entities that hold a non-zero mark. onBuffPacket clears the board when this
	 * reaches eight on a new X.
	 */
	public final int countDistinctTargets() {
		HashSet ids = new HashSet();
		for (BuffEntry event : (Collection<BuffEntry>) trackedEvents.values()) {
			if (event.appliedDamage > 0 && event.stacks != 0) {
				ids.add(event.appliedDamage);
			}
		}
		return ids.size();
	}

	public final HashMap assignedMapFor(String kind) {
		if ("imp".equals(kind)) {
			return impAssigned;
		}
		if ("bird".equals(kind)) {
			return birdAssigned;
		}
		if ("cat".equals(kind)) {
			return catAssigned;
		}
		return null;
	}

	/**
	 * Only keys whose due time has passed are checked. A key is confirmed if the player is still
	 * within 29 units and it is not seen, and the pending entry is dropped either way. The kind is
	 * persisted once if anything was added.
	 */
	public final void confirmPending(long now, String kind) {
		if (!hasPlayerPos) {
			return;
		}

		List<MapPoint> points = landmarksFor(kind);
		HashSet seen = seenSetFor(kind);
		HashSet confirmed = confirmedSetFor(kind);
		HashMap pending = pendingMapFor(kind);
		if (seen == null || confirmed == null || pending == null) {
			return;
		}

		boolean changed = false;
		for (MapPoint point : points) {
			String key = point.key;
			Long dueAt = (Long) pending.get(key);
			if (dueAt == null || now < dueAt) {
				continue;
			}
			if (squaredDistance(playerX, playerY, point.x, point.y) <= 29.0D * 29.0D && !seen.contains(key)) {
				changed |= confirmed.add(key);
			}
			pending.remove(key);
		}
		if (changed) {
			persistKind(kind);
		}
	}

	public final void onEntityRemoved(long entityId, MapEntity removed) {
		// A cat-assigned entity uses its stored key. An unassigned entity whose spawnTime and
		// moveTime equal the listed constants uses the nearest transform box.
		String cleanName = (String) catAssigned.remove(entityId);
		if (cleanName == null && removed != null && removed.spawnTime == 1092751520L) {
			long moveTime = removed.moveTime;
			if ((moveTime == 1425745019L || moveTime == 1966617673L) && removed.alive) {
				MapPoint anchor = nearestLandmark((List) ZoneTables.transformBoxesByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST), removed.x, removed.y);
				if (anchor != null) {
					cleanName = anchor.key;
				}
			}
		}
		// Confirmation needs a live entity, a known player position and a distance of at most 12
		// units (squared 144).
		if (cleanName == null || removed == null || !removed.alive || !hasPlayerPos ||
				squaredDistance(playerX, playerY, removed.x, removed.y) > 12.0D * 12.0D) {
			return;
		}
		catSeen.remove(cleanName);
		catPending.remove(cleanName);
		if (catConfirmed.add(cleanName)) {
			persistKind("cat");
		}
	}

	/**
	 * Rejects non-positive ids, the all-ones 32-bit value, excluded entities and anything
	 * isFocused reports.
	 */
	public final boolean isValidTarget(long entityId) {
		return entityId > 0 && entityId != 4294967295L && !excludedIds.contains(entityId) && !isFocused(entityId);
	}

	public final boolean isFocused(long entityId) {
		MapEntity entity = (MapEntity) entities.get(entityId);
		return entityId > 0 && (entityId == currentEntityId || entity != null && entity.onScreen);
	}

	/**
	 * Spaces are removed before the fixed label is searched for, first in the display name and
	 * then in the item name GameDataLoader gives for zoneName.
	 */
	public final boolean isInZone() {
		String displayName = trimOrEmpty(zoneDisplayName).replace(" ", "");
		if (displayName.contains("\ud769\uc5b4\uc9c4\ubb3c\uae38")) {
			return true;
		}
		String itemName = trimOrEmpty(GameDataLoader.getItemName(zoneName)).replace(" ", "");
		return itemName.contains("\ud769\uc5b4\uc9c4\ubb3c\uae38");
	}

	/**
	 * The sets are cleared first, so an empty scope or zone key leaves them empty instead of
	 * stale.
	 */
	public final void reloadPersistedSets() {
		impConfirmed.clear();
		birdConfirmed.clear();
		catConfirmed.clear();
		if (characterScope.isEmpty() || zoneKey.isEmpty()) {
			return;
		}
		impConfirmed.addAll(prefs.getStringSet(storageKey("imp"), (Set) Collections.EMPTY_SET));
		birdConfirmed.addAll(prefs.getStringSet(storageKey("bird"), (Set) Collections.EMPTY_SET));
		catConfirmed.addAll(prefs.getStringSet(storageKey("cat"), (Set) Collections.EMPTY_SET));
	}

	/**
	 * Moves the entity's landmark from seen to confirmed and persists the change. Entities with no
	 * assignment are ignored.
	 */
	public final void unassign(long entityId, String kind) {
		HashMap assigned = assignedMapFor(kind);
		HashSet seen = seenSetFor(kind);
		HashSet confirmed = confirmedSetFor(kind);
		HashMap pending = pendingMapFor(kind);
		if (assigned == null || seen == null || confirmed == null || pending == null) {
			return;
		}

		String key = (String) assigned.remove(entityId);
		if (key == null) {
			return;
		}
		seen.remove(key);
		boolean changed = confirmed.add(key);
		pending.remove(key);
		if (changed) {
			persistKind(kind);
		}
	}

	public final List landmarksFor(String kind) {
		if ("imp".equals(kind)) {
			return (List) ZoneTables.shiningItemsByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST);
		}
		if ("bird".equals(kind)) {
			return (List) ZoneTables.birdNestsByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST);
		}
		if ("cat".equals(kind)) {
			return (List) ZoneTables.transformBoxesByRegion.getOrDefault(zoneKey, Collections.EMPTY_LIST);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Only rewrites kind keys with at least six '|' parts whose third part equals the zone (any
	 * case) and whose fourth part equals the scene id. Keys from storageKey normally have three
	 * parts and are skipped.
	 */
	public final void migrateScopeKeys(int sceneId, String oldZone, String nextScope) {
		if (oldZone.isEmpty() || sceneId < 0 || nextScope.isEmpty()) {
			return;
		}
		String oldSuffix = Integer.toString(sceneId);
		SharedPreferences.Editor editor = null;
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (!(value instanceof Set) || key == null) {
				continue;
			}
			String[] parts = key.split("\\|", -1);
			if (parts.length < 6 || (!"imp".equals(parts[0]) && !"bird".equals(parts[0]) && !"cat".equals(parts[0]))) {
				continue;
			}
			if (!oldZone.equalsIgnoreCase(parts[2]) || !oldSuffix.equals(parts[3])) {
				continue;
			}
			String regionPart = parts[parts.length - 1];
			if (regionPart.isEmpty()) {
				continue;
			}
			// The new key is kind|scope|last part, and the old values are merged into whatever
			// that key already holds. All changes go into one commit.
			String nextKey = parts[0] + "|" + nextScope + "|" + regionPart;
			HashSet merged = new HashSet(prefs.getStringSet(nextKey, Collections.emptySet()));
			for (Object confirmed : (Set) value) {
				if (!(confirmed instanceof String) || ((String) confirmed).trim().isEmpty()) {
					continue;
				}
				merged.add(((String) confirmed).trim());
			}
			if (editor == null) {
				editor = prefs.edit();
			}
			editor.putStringSet(nextKey, merged);
		}
		if (editor != null) {
			editor.commit();
		}
	}

	public final HashSet confirmedSetFor(String kind) {
		if ("imp".equals(kind)) {
			return impConfirmed;
		}
		if ("bird".equals(kind)) {
			return birdConfirmed;
		}
		if ("cat".equals(kind)) {
			return catConfirmed;
		}
		return null;
	}

	public final synchronized void onBuffPacket(byte[] body, long entityId, long kindLow, long startMs, String buffName, float durationSec) {
		++buffPacketCount;

		// This check runs before the zone gate. When the first uint32 equals the focus entity and
		// the uint32 eight bytes from the end is positive, that entity is unassigned from all
		// three kinds.
		if (isQuestTakeoutPacket(body)) {
			long step = readUInt32(0, body);
			long recipe = body.length >= 8 ? readUInt32(body.length - 8, body) : 0;
			if (step == currentEntityId && recipe > 0) {
				unassign(recipe, "imp");
				unassign(recipe, "bird");
				unassign(recipe, "cat");
			}
		}

		if (!isInZone()) {
			return;
		}

		int stage = indexOfId(startEventIds, startMs) + 1;
		if (stage > 0 && entityId > 0) {
			++buffHits;
			MapEntity entity = (MapEntity) entities.computeIfAbsent(entityId, new ValueMapper(6));
			// The level is set only when none is set yet, so a stage found earlier by resolveStage
			// is kept.
			if (entity.level == 0) {
				entity.level = 1;
				entity.role = 0;
			}

			SpanCounters attempt = new SpanCounters();
			attempt.totalMs = entityId;
			attempt.startMs = kindLow == 4294967295L ? 0 : kindLow;
			attempt.count = stage;
			// The attempt lasts durationSec + 5 clamped to 8..20 seconds, or 12 when the duration
			// is missing or outside (0, 60). 10 s gives 15 s, 2 s gives 8 s and 18 s gives 20 s.
			float cleanDuration = Float.isFinite(durationSec) && durationSec > 0.0F && durationSec < 60.0F
					? Math.max(8.0F, Math.min(20.0F, durationSec + 5.0F))
					: 12.0F;
			attempt.lastMs = System.currentTimeMillis() + (long) (cleanDuration * 1000.0F);
			activeAttempts.put(entityId, attempt);
			if (attempt.startMs > 0) {
				MapEntity marker = (MapEntity) entities.computeIfAbsent(attempt.startMs, new ValueMapper(6));
				marker.onScreen = true;
			}
		}

		int reportHit;
		if (startMs == KIND_ACHORUNI || matchesSpellName(buffName, "TicTacToe_X")) {
			reportHit = 1;
		} else if (startMs == KIND_DURABIL || matchesSpellName(buffName, "TicTacToe_O")) {
			reportHit = 2;
		} else {
			reportHit = 0;
		}

		// The reset buff and the two lose buffs clear the board history but keep activeIds and
		// excludedIds.
		if (startMs == KIND_PROPHONY) {
			clearTransient(false);
			return;
		}
		String cleanName = buffName.trim();
		if (cleanName.equalsIgnoreCase("Siren_Abyss_TicTacToe_Lose") || cleanName.equalsIgnoreCase("TicTacToe_Lose")) {
			clearTransient(false);
			return;
		}

		if (reportHit == 0) {
			return;
		}

		// A source of 0 or the all-ones value means no source.
		long source = kindLow == 4294967295L || kindLow == 0 ? 0 : kindLow;
		long now = System.currentTimeMillis();
		recentActions.removeIf(new CaptureFilter(15, now));
		// A new X releases the lock. With eight marked entities already present, the events and
		// the action log start over.
		if (reportHit == 1) {
			targetLocked = false;
			targetEntity = 0;
			targetName = "";
			if (countDistinctTargets() >= 8) {
				trackedEvents.clear();
				recentActions.clear();
			}
		} else {
			// An O locks the target, and it names the source as target only when the source is
			// focused.
			targetLocked = true;
			if (isFocused(source)) {
				targetEntity = source;
				targetName = "";
			}
		}

		TimingRecord timing = new TimingRecord();
		timing.startMs = entityId;
		timing.endMs = source;
		timing.count = reportHit;
		timing.durationMs = now;
		// Earlier records accepted by EntityFilter for this entity, source and mark are dropped
		// before the new record is added.
		recentActions.removeIf(new EntityFilter(entityId, source, reportHit));
		recentActions.add(timing);

		if (isValidTarget(source)) {
			// The "action:" event is only a fallback: it is added only when the source has no mark
			// yet, so a mark from another path is not overwritten.
			if (actionTypeOf(source) == 0) {
				BuffEntry entry = new BuffEntry();
				entry.buffName = "action:" + source;
				entry.appliedDamage = source;
				entry.stacks = reportHit;
				entry.refreshed = true;
				entry.uptimeMs = ++eventSeq;
				trackedEvents.put(entry.buffName, entry);
			}
			if (reportHit == 2) {
				targetLocked = false;
				targetEntity = 0;
				targetName = "";
			}
		}

		// Oldest records go first, keeping at most ACTION_LOG_LIMIT entries.
		while (recentActions.size() > ACTION_LOG_LIMIT) {
			recentActions.remove(0);
		}
	}
}
