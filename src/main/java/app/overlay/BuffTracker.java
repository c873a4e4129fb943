/*
 * Keeps ChapterStats rows keyed by id and turns each one into a CacheDecision relative to the
 * current time. decide sorts a row into kind 2, 3 or 4, or the shared NO_CACHE (kind 1). resolve
 * judges one id and pickAction judges every row; both delete rows that come out as kind 1, so the
 * map shrinks as rows lapse. entries is an unsynchronized HashMap.
 */
package app.overlay;

import java.util.HashMap;

public final class BuffTracker {
    public static final long[] KNOWN_BUFF_IDS = new long[]{
            122806656L,
            1703435864L,
            1913477790L,
            1147080616L,
            1590198662L,
            1184371696L,
            2024838942L
    };
    private static final long BUFF_DUP_SUPPRESS_WINDOW_MS = 1250L;

    public static final CacheDecision NO_CACHE = new CacheDecision(1, 0L, 1L, 0L);

    public final HashMap<Long, ChapterStats> entries = new HashMap<>();

    /**
     * Ids of zero or below are rejected before the linear scan of the fixed list.
     */
    public static boolean isKnownBuffId(long buffId) {
        if (buffId <= 0L) {
            return false;
        }
        for (long known : KNOWN_BUFF_IDS) {
            if (known == buffId) {
                return true;
            }
        }
        return false;
    }
    public static boolean isKnownOrSpecial(long buffId) {
        return isKnownBuffId(buffId) || buffId == 315606915L;
    }
    /**
     * With fromId 12, toId 34 and " 12:abc ", the result is "34:abc". A value without the prefix
     * comes back trimmed, and null comes back as "".
     */
    public static String remapPrefix(long fromId, long toId, String value) {
        String safe = value == null ? "" : value.trim();
        String prefix = fromId + ":";
        if (!safe.startsWith(prefix)) {
            return safe;
        }
        return toId + ":" + safe.substring(prefix.length());
    }
    /**
     * Checks run in order. With now 1000, maxMs 1500 and minMs 500, the start check fails when
     * startMs is not ahead, afterEnd is 500, and the result is kind 3 with delay 500 and interval
     * 1000.
     */
    public static CacheDecision decide(ChapterStats row, long now) {
        if (row == null || now <= 0L) {
            return NO_CACHE;
        }
        long beforeStart = row.startMs - now;
        if (beforeStart > 0L && isKnownBuffId(row.lastSeenMs)) {
            return new CacheDecision(2, beforeStart, row.dropCount, row.firstSeenMs);
        }
        long afterEnd = row.maxMs - now;
        if (afterEnd > 0L) {
            long interval = row.maxMs - row.minMs;
            return new CacheDecision(3, afterEnd, interval, row.firstSeenMs);
        }
        // Kind 4 covers at most 1250 ms after maxMs: maxMs 1000 with now 2000 qualifies, but now
        // 2300 falls to NO_CACHE.
        if (row.maxMs > 0L && now >= row.maxMs && now - row.maxMs <= BUFF_DUP_SUPPRESS_WINDOW_MS) {
            return new CacheDecision(4, 0L, 1L, row.firstSeenMs);
        }
        return NO_CACHE;
    }
    public final CacheDecision pickAction(long now) {
        CacheDecision best = NO_CACHE;
        // Iterating over a copied key array lets entries.remove run inside the loop without a
        // ConcurrentModificationException.
        for (Long key : entries.keySet().toArray(new Long[0])) {
            if (key == null) {
                continue;
            }
            ChapterStats row = entries.get(key);
            CacheDecision candidate = decide(row, now);
            if (candidate.kind == 1) {
                entries.remove(key);
                continue;
            }
            // Higher rank wins; on a tie the longer delay, then the longer hold wins.
            int rank = candidate.kind == 2 ? 3 : candidate.kind == 3 ? 2 : candidate.kind == 4 ? 1 : 0;
            int bestRank = best.kind == 2 ? 3 : best.kind == 3 ? 2 : best.kind == 4 ? 1 : 0;
            if (rank != bestRank) {
                if (rank <= bestRank) {
                    continue;
                }
            } else if (candidate.delayMs != best.delayMs) {
                if (candidate.delayMs <= best.delayMs) {
                    continue;
                }
            } else if (candidate.holdMs <= best.holdMs) {
                continue;
            }
            // On a full tie the earlier candidate stays, and HashMap order decides which one is
            // earlier.
            best = candidate;
        }
        return best;
    }
    /**
     * A positive id judges only its own row, and a missing row gives NO_CACHE without touching the
     * map. Any other id falls back to the full scan.
     */
    public final CacheDecision resolve(long buffId, long now) {
        if (buffId <= 0L) {
            return pickAction(now);
        }
        ChapterStats row = entries.get(buffId);
        CacheDecision decision = decide(row, now);
        if (decision.kind == 1 && row != null) {
            entries.remove(buffId);
        }
        return decision;
    }
}
