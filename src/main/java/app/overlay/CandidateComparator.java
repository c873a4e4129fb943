/*
 * Orders ResourceState candidates for display. When timeMs is positive, entries whose typeId maps
 * to a non-blank name in GameDataLoader.itemNamesById come first. Then highlighted entries come before
 * others. Within the same tier, entries are sorted by descending share of the expected total from
 * resourceProfiles over windowMs, capped at 100 percent. Ties are broken by case-insensitive item
 * name.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.binary.GameDataLoader;

public final class CandidateComparator implements Comparator {
    public final CaptureService service;
    public final long timeMs;
    public final long windowMs;

    public CandidateComparator(CaptureService service, long timeMs, long windowMs) {
        this.service = service;
        this.timeMs = timeMs;
        this.windowMs = windowMs;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        ResourceState first = (ResourceState) o1;
        ResourceState second = (ResourceState) o2;
        HashMap profiles = this.service.resourceProfiles;
        // Entries with a known item name come first.
        if (this.timeMs > 0L) {
            boolean firstNamed = false;
            long firstType = first.totalBytes;
            if (firstType > 0L) {
                // The long typeId is narrowed to int for the lookup key.
                String name = (String) ((Map) GameDataLoader.itemNamesById).get((int) firstType);
                firstNamed = name != null && !name.trim().isEmpty();
            }
            boolean secondNamed = false;
            long secondType = second.totalBytes;
            if (secondType > 0L) {
                String name = (String) ((Map) GameDataLoader.itemNamesById).get((int) secondType);
                secondNamed = name != null && !name.trim().isEmpty();
            }
            if (firstNamed != secondNamed) {
                return firstNamed ? -1 : 1;
            }
        }
        boolean highlighted = first.active;
        if (highlighted == second.active) {
            ResourceProfile firstProfile = (ResourceProfile) profiles.get(first.usedBytes);
            ResourceProfile secondProfile = (ResourceProfile) profiles.get(second.usedBytes);
            double firstTotal = CaptureService.expectedTotal(firstProfile, this.windowMs);
            double secondTotal = CaptureService.expectedTotal(secondProfile, this.windowMs);
            // For example, a value of 50 against an expected 200 gives 25, and 300 against 200
            // caps at 100. A positive value over an expected total of 0 divides to Infinity and
            // also caps at 100.
            double firstPercent = Math.min(100.0, first.load * 100.0 / firstTotal);
            // second is compared before first, which gives descending order.
            int result = Double.compare(Math.min(100.0, second.load * 100.0 / secondTotal), firstPercent);
            if (result != 0) {
                return result;
            }
            return CaptureService.itemName((int) first.totalBytes).compareToIgnoreCase(CaptureService.itemName((int) second.totalBytes));
        }
        return highlighted ? -1 : 1;
    }
}
