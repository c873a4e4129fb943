/*
 * Orders ResourceState candidates for display. When timeMs is positive, entries whose typeId maps
 * to a non-blank name in GameDataLoader.itemNames come first. Then highlighted entries come before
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
            long firstType = first.typeId;
            if (firstType > 0L) {
                // The long typeId is narrowed to int for the lookup key.
                String name = (String) ((Map) GameDataLoader.itemNames).get((int) firstType);
                firstNamed = name != null && !name.trim().isEmpty();
            }
            boolean secondNamed = false;
            long secondType = second.typeId;
            if (secondType > 0L) {
                String name = (String) ((Map) GameDataLoader.itemNames).get((int) secondType);
                secondNamed = name != null && !name.trim().isEmpty();
            }
            if (firstNamed != secondNamed) {
                return firstNamed ? -1 : 1;
            }
        }
        boolean highlighted = first.highlighted;
        if (highlighted == second.highlighted) {
            ResourceProfile firstProfile = (ResourceProfile) profiles.get(first.ownerId);
            ResourceProfile secondProfile = (ResourceProfile) profiles.get(second.ownerId);
            double firstTotal = CaptureService.expectedTotal(firstProfile, this.windowMs);
            double secondTotal = CaptureService.expectedTotal(secondProfile, this.windowMs);
            // For example, a value of 50 against an expected 200 gives 25, and 300 against 200
            // caps at 100. A positive value over an expected total of 0 divides to Infinity and
            // also caps at 100.
            double firstPercent = Math.min(100.0, first.totalValue * 100.0 / firstTotal);
            // second is compared before first, which gives descending order.
            int result = Double.compare(Math.min(100.0, second.totalValue * 100.0 / secondTotal), firstPercent);
            if (result != 0) {
                return result;
            }
            return CaptureService.itemName((int) first.typeId).compareToIgnoreCase(CaptureService.itemName((int) second.typeId));
        }
        return highlighted ? -1 : 1;
    }
}
