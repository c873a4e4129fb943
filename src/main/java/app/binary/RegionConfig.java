/*
 * Holds the process-wide server region and derives region-dependent values from it: the time zone,
 * the API base URL, suffixed names and a 1-based item name table. The stored choice takes effect
 * only after loadRegion runs; until then every method behaves as for "kr".
 */
package app.binary;

import android.content.Context;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Server region selection. The region is stored in SharedPreferences; regions other
 * than KR add their code to the base URL and to suffixed names.
 */
public abstract class RegionConfig {

    /**
     * Volatile, so a region loaded on one thread is seen by the others; set through loadRegion it
     * is always "kr", "tw" or "jp".
     */
    public static volatile String region = "kr";

    /**
     * Matches itemNames position by position and is used when the region is "tw".
     */
    public static final List<String> itemNamesZh = CollectionsKt.listOf(new String[]{
            "\u8FEA\u6069", "\u857E\u62C9", "\u9127\u80AF", "\u611B\u9E97\u838E", "\u6885\u6587",
            "\u9E97\u838E", "\u5361\u5229\u514B\u65AF", "\u8309\u8389", "\u827E\u723E\u6587",
            "\u4F0A\u6587", "\u6F54\u7C73", "\u51F1\u7433", "\u80AF\u5C3C\u65AF", "\u897F\u8499",
            "\u963F\u723E\u7C73\u65AF", "\u51F1\u96C5\u62C9", "\u63D0\u723E", "\u963F\u723E\u7DAD\u65AF",
            "\u84CB\u806F", "\u5409\u5229\u5B89", "\u4F0A\u6BD4", "\u4F11\u99AC\u65AF",
            "\u5B89\u683C\u59AE\u7D72", "\u9732\u96C5", "\u827E\u5FB7\u7FF0", "\u7D0D\u91CC",
            "\u5510\u5A1C", "\u9AD8\u767B"
    });
    /**
     * Position i holds the name for item id i + 1, as read by itemName.
     */
    public static final List<String> itemNames = CollectionsKt.listOf(new String[]{
            "\uB370\uC774\uC548", // 0
            "\uC544\uC774\uB77C", // 1
            "\uB358\uCEE8",   // 2
            "\uC54C\uB9AC\uC0AC", // 3
            "\uBA54\uC774\uBE10", // 4
            "\uB77C\uC0AC",   // 5
            "\uCE7C\uB9AD\uC2A4", // 6
            "\uBAB0\uB9AC",  // 7
            "\uC568\uBE48",  // 8
            "\uC5D0\uBC18",  // 9
            "\uC81C\uC774\uBBF8", // 10
            "\uCF00\uC774\uD2F4", // 11
            "\uCF00\uB124\uC2A4", // 12
            "\uC2DC\uBAAC",  // 13
            "\uC544\uB974\uBBF8\uC2A4",// 14
            "\uCF00\uC544\uB77C", // 15
            "\uD2F0\uC774",  // 16
            "\uC54C\uBE44\uC2A4",// 17
            "\uAC8C\uB80C",  // 18
            "\uD0AC\uB9AC\uC5B8",// 19
            "\uC774\uBE44",  // 20
            "\uC170\uC774\uBA38\uC2A4",// 21
            "\uC544\uADF8\uB124\uC2A4",// 22
            "\uB8E8\uC544",  // 23
            "\uC544\uC774\uB358",// 24
            "\uB124\uC77C",  // 25
            "\uB3C4\uB098",  // 26
            "\uACE0\uB4E0"   // 27
    });

    public static final boolean isKorea() {
        return Intrinsics.areEqual(region, "kr");
    }

    /**
     * E.g. with region "jp", the name "foo" becomes "foo_jp".
     */
    public static final String regionSuffix(String name) {
        if (Intrinsics.areEqual(region, "kr")) {
            return name;
        } else {
            return name + "_" + region;
        }
    }

    /**
     * Only "tw" and "jp" get their own zones; "kr" and any other value map to Asia/Seoul.
     */
    public static final ZoneId zoneId() {
        String s = region;
        return ZoneId.of(Intrinsics.areEqual(s, "tw") ? "Asia/Taipei"
                : Intrinsics.areEqual(s, "jp") ? "Asia/Tokyo"
                : "Asia/Seoul");
    }

    public static final String baseUrl() {
        return System.getProperty("lli.baseUrl", "https://api.server.example").concat(isKorea() ? "" : "/".concat(region));
    }

    public static final void loadRegion(Context ctx) {
        region = normalizeRegion(ctx.getSharedPreferences("mobilay_region", Context.MODE_PRIVATE).getString("server_region", "kr"));
    }

    /**
     * Lowercases with the root locale so the user's locale cannot change the match; null, empty or
     * unrecognised input all become "kr".
     */
    public static String normalizeRegion(String value) {
        String lowerCase = value != null ? value.toLowerCase(Locale.ROOT) : null;
        return Intrinsics.areEqual(lowerCase, "tw") ? "tw" : Intrinsics.areEqual(lowerCase, "jp") ? "jp" : "kr";
    }

    /**
     * Ids are 1-based: 0 or a negative id gives an empty string, and an id past the end of the
     * list gives its own digits, e.g. 40 gives "40". With region "jp" the list is empty, so every
     * positive id comes back as its number.
     */
    public static final String itemName(int id) {
        if (id <= 0) {
            return "";
        }
        String name = (String) CollectionsKt.getOrNull(currentItems(), id - 1);
        return name == null ? String.valueOf(id) : name;
    }

    /**
     * Only "kr" and "tw" have name tables; "jp" gets an empty list.
     */
    public static List currentItems() {
        String s = region;
        return s.equals("kr") ? itemNames : (s.equals("tw") ? itemNamesZh : kotlin.collections.CollectionsKt.emptyList());
    }
}
