/*
 * Builds fixed, read-only lookup tables keyed by region name. Three tables hold lists of
 * AccountDialogListener entries, created with the kind strings "imp", "bird" and "cat", and a
 * fourth holds one MapImage per region, built from an image path and four float bounds. The static
 * initializer fills all four public tables once, using createShiningItemList, groupByRegion and
 * putMinimap, then wraps every result so callers can read it but not change it. resolveRegion
 * turns a free-form zone name into one of the eight region keys, falling back to an item key
 * passed through GameDataLoader.getItemName, and uses normalizeKey so that case, spaces and
 * punctuation are ignored. The region strings stored in the tables are spelled exactly as
 * resolveRegion returns them, so a resolved region works directly as a key.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.binary.GameDataLoader;

/**
 * Holds only static members; being abstract it cannot be instantiated with new, so every table is
 * reached through the class itself.
 */
public abstract class ZoneTables {
    /**
     * Maps each region key to an unmodifiable list of the "imp" entries from
     * createShiningItemList, each list keeping the order the entries were added; all eight regions
     * have a list here.
     */
    public static final Map<String, List<AccountDialogListener>> shiningItemsByRegion;
    /**
     * Maps region keys to the "bird" entries; only TirChonaill, DugaldAisle, Dunbarton, Colhen and
     * SidheSneachta get lists, so get for Bangor, Gairech or EmainMacha returns null rather than
     * an empty list.
     */
    public static final Map<String, List<AccountDialogListener>> birdNestsByRegion;
    /**
     * Maps region keys to the "cat" entries; all fifteen are in TirChonaill, so that is the only
     * key and get for any other region returns null.
     */
    public static final Map<String, List<AccountDialogListener>> transformBoxesByRegion;
    /**
     * Maps each of the eight regions to exactly one MapImage, since putMinimap stores a single
     * image per key.
     */
    public static final Map<String, MapImage> minimapsByRegion;

    /**
     * @param mapping the mapping to add this entry to
     * @param region the region key
     * @param imagePath the path of the image to load
     */
    public static void putMinimap(HashMap<String, MapImage> mapping, String region, String imagePath, float leftWorldPosition, float rightWorldPosition, float topWorldPosition, float bottomWorldPosition) {
        // Passes the path and the four bounds to MapImage in the order received and stores the
        // result under region, replacing any image already stored for that key. The parameter is
        // the mutable HashMap, so this only works while a table is being built, before it is
        // wrapped read-only.
        mapping.put(region, new MapImage(imagePath, leftWorldPosition, rightWorldPosition, topWorldPosition, bottomWorldPosition));
    }

    /**
     * Returns a new, freshly filled list on every call, 193 entries in all: 30 TirChonaill, 35
     * Dunbarton, 18 DugaldAisle, 30 Colhen, 12 SidheSneachta, 14 Bangor, 25 Gairech and 29
     * EmainMacha, each block added in ascending id order.
     */
    public static ArrayList<AccountDialogListener> createShiningItemList() {
        // A plain ArrayList with no preset size; this method does not make it unmodifiable, and
        // the caller decides what to do with it.
        ArrayList<AccountDialogListener> list = new ArrayList<>();
        // Every entry in this method passes "imp" first; the region string must match
        // resolveRegion's spelling exactly, because groupByRegion uses each entry's region field
        // as the map key.
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_01", -84.400116f, 98.61799f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_02", -73.55919f, 29.725685f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_03", -72.506f, -79.712f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_04", -38.47193f, -94.770065f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_05", 5.940872f, -72.97165f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_06", 52.963f, -82.897f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_07", 66.16739f, 19.904217f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_08", 16.693f, 0.213f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_09", 102.69319f, -3.496498f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_10", -36.317795f, 49.32382f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_11", 104.791435f, -99.54939f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_12", 126.625f, -140.318f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_13", 87.04f, -125.694f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_14", -87.099f, -49.12f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_15", 153.05103f, -124.14546f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_16", 35.259f, 17.904f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_17", -36.615f, 18.319f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_18", -19.80075f, -16.585272f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_19", -16.137009f, 89.18504f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_20", -74.825f, -16.974f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_21", -8.925f, -26.714f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_22", -22.63467f, -58.35775f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_23", 27.26233f, 73.31755f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_24", 62.58275f, 70.63646f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_25", -4.1286087f, 34.14653f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_26", 69.19436f, -32.40693f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_27", -67.59151f, -37.41958f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_28", -11.936f, -42.876f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_29", 169.612f, -94.91f));
        list.add(new AccountDialogListener("imp", "TirChonaill", "Q_ShiningItem_Tir_30", 47.697723f, -12.198414f));
        // Dunbarton has the largest block, ids 01 through 35, five more than TirChonaill.
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_01", -11.637f, -142.756f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_02", -157.882f, -144.203f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_03", -94.37651f, -116.39395f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_04", 34.282215f, -198.93164f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_05", 170.45302f, -168.2932f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_06", 154.03928f, 18.29621f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_07", 113.95098f, 11.203514f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_08", 138.89f, -48.657f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_09", 106.366f, 54.317f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_10", 56.32187f, 94.47168f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_11", -27.004f, 88.663f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_12", -110.5f, 80.3f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_13", -97.699f, 26.915f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_14", -168.536f, -6.5f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_15", 52.546173f, -60.552113f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_16", -41.80098f, -54.151012f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_17", -68.7196f, -0.6775017f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_18", -55.433758f, 62.474216f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_19", 60.24017f, 9.640434f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_20", 22.592516f, 48.7958f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_21", -48.95735f, 13.258654f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_22", -65.61879f, 28.50483f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_23", 110.919f, -95.088f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_24", 83.046f, -42.206f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_25", -160.761f, 57.65f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_26", 47.536f, -102.091f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_27", 27.967857f, -20.009453f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_28", -6.9921455f, -9.415455f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_29", -29.44944f, 38.94387f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_30", 19.15f, -74.863f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_31", -109.01579f, -153.97054f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_32", 99.71106f, -149.68135f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_33", -170.18323f, -97.77679f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_34", -67.147f, -32.854f));
        list.add(new AccountDialogListener("imp", "Dunbarton", "Q_ShiningItem_Dun_35", 100.31601f, 131.5659f));
        // Every DugaldAisle entry has a negative first float, from -12.353226 down to -222.348.
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_01", -167.12039f, 9.246017f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_02", -202.1353f, -58.98768f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_03", -201.74124f, 11.417488f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_04", -107.69253f, -56.09793f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_05", -103.39268f, 3.5396385f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_06", -161.56161f, 77.62176f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_07", -82.06152f, 104.43264f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_08", -12.353226f, 32.392967f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_09", -82.06152f, 67.829956f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_10", -15.617172f, 4.183258f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_11", -128.38162f, 7.520859f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_12", -167.409f, 46.715f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_13", -44.343f, 30.245f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_14", -97.60739f, 49.84891f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_15", -75.593f, -21.894f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_16", -24.766f, 78.059f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_17", -222.348f, 38.881f));
        list.add(new AccountDialogListener("imp", "DugaldAisle", "Q_ShiningItem_Dug_18", -213.03f, -27.403f));
        // Colhen ids run 01 to 30 with a "Col" infix, the same pattern the other named blocks use.
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_01", 23.59f, 44.842f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_02", -3.747f, 35.711f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_03", 0.445f, 74.234f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_04", 14.099f, 69.66f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_05", 34.243f, 56.833f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_06", 7.099f, 91.308f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_07", 46.121f, 71.746f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_08", 39.117f, 48.861f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_09", 32.376f, 85.079f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_10", 72.103f, 68.257f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_11", 114.276f, 54.467f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_12", 72.044f, 25.624f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_13", 56.073f, 132.994f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_14", 19.53f, 185.678f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_15", -51.007f, 30.848f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_16", -42.851f, 57.248f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_17", -40.727f, 90.185f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_18", -7.79f, -12.245f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_19", -70.219f, -12.187f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_20", -62.865f, -72.827f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_21", 18.061f, -11.954f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_22", 134.435f, -58.307f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_23", 103.722f, 6.565f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_24", -195.637f, 50.558f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_25", -80.545f, 47.304f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_26", -17.926f, -38.089f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_27", -92.069f, 193.575f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_28", 76.665f, 99.283f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_29", -14.323f, 138.013f));
        list.add(new AccountDialogListener("imp", "Colhen", "Q_ShiningItem_Col_30", -141.825f, 21.549f));
        // SidheSneachta ids carry no region infix, so the id alone does not show which block an
        // entry came from; the region argument is its only grouping information.
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_01", -29.935f, -13.875f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_02", 23.232f, -16.745f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_03", -11.131947f, 27.063736f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_04", 2.84f, 35.476f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_05", -26.477f, 73.455f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_06", 1.144f, 103.288f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_07", 25.416f, 47.976f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_08", -37.595f, 26.409f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_09", 16.383f, 72.484f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_10", 7.619f, -25.634f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_11", 54.151f, 82.435f));
        list.add(new AccountDialogListener("imp", "SidheSneachta", "Q_ShiningItem_12", -4.487f, -6.098f));
        // Bangor's fourteen entries stay close to zero on the first float, between -29.171 and
        // 23.072.
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_01", -25.991f, 14.517f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_02", -28.69f, -5.026f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_03", -1.219f, 15.472f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_04", 0.987f, -19.986f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_05", 19.699f, -12.383f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_06", -16.329f, -87.26f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_07", 23.072f, 6.596f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_08", -17.152f, 21.186f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_09", -7.695f, 44.244f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_10", -22.002f, 64.202f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_11", 6.957f, 63.032f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_12", -10.109f, -14.183f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_13", -29.171f, -36.336f));
        list.add(new AccountDialogListener("imp", "Bangor", "Q_ShiningItem_Ban_14", 1.129f, -30.345f));
        // Gairech ids run 01 to 25; this block holds the largest second float in the list,
        // 226.886.
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_01", -8.502f, 61.816f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_02", 43.95f, 0.5f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_03", -140.647f, -94.504f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_04", 154.339f, 154.21f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_05", 80.591f, 180.577f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_06", -84.596f, -113.696f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_07", -23.518f, -56.694f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_08", -80.77f, -30.711f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_09", 25.194f, -114.473f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_10", 87.847f, -99.851f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_11", 115.003f, 10.766f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_12", 118.525f, 111.621f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_13", 94.659f, 65.841f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_14", 47.006f, 133.012f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_15", -1.493f, 226.886f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_16", -5.918f, 168.536f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_17", -46.144f, 91.748f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_18", -50.379f, 21.229f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_19", -7.64f, 7.06f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_20", 13.441f, 46.038f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_21", -59.396f, -103.679f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_22", -99.741f, -159.227f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_23", 104.301f, -45.77f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_24", 60.978f, 17.639f));
        list.add(new AccountDialogListener("imp", "Gairech", "Q_ShiningItem_Gai_25", 135.265f, 206.553f));
        // EmainMacha values reach the largest magnitudes in the list, such as 251.288 and
        // -218.576; the EmainMacha minimap bounds set below are also the widest.
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_01", 73.278f, -173.453f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_02", 145.265f, -120.476f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_03", -37.019f, -101.11f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_04", -103.56f, -61.59f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_05", -25.883f, -42.478f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_06", 87.499f, -70.345f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_07", -77.965f, 28.8f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_08", -127.213f, -8.576f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_09", -31.641f, 43.291f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_10", -21.978f, 94.439f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_11", -188.777f, 54.738f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_12", -186.23f, -55.297f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_13", -203.955f, 14.283f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_14", -189.263f, 164.011f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_15", -92.988f, 79.528f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_16", 139.51f, -35.121f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_17", 149.953f, 14.742f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_18", 181.888f, 63.036f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_19", 251.288f, -5.589f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_20", 183.178f, 114.336f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_21", 71.076f, 211.496f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_22", 39.087f, -4.966f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_23", 16.322f, 107.864f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_24", 60.311f, 21.938f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_25", 58.158f, -59.305f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_26", 109.632f, 19.514f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_27", -198.888f, -99.213f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_28", -51.837f, -218.576f));
        list.add(new AccountDialogListener("imp", "EmainMacha", "Q_ShiningItem_Ema_29", 171.727f, -183.011f));
        // Returns the mutable list itself; the static initializer hands it straight to
        // groupByRegion and keeps no other reference to it.
        return list;
    }

    /**
     * Splits values into per-region lists keyed by each entry's region field, keeping input order
     * within each list, then wraps each list and the map so callers can modify neither. Duplicate
     * entries stay as separate elements, and an empty input yields an empty map. Example: entries
     * with regions A, B, A give {A=[first, third], B=[second]}.
     */
    public static Map<String, List<AccountDialogListener>> groupByRegion(ArrayList<AccountDialogListener> values) {
        HashMap<String, List<AccountDialogListener>> group = new HashMap<>();
        for (AccountDialogListener value : values) {
            // computeIfAbsent creates the list the first time a region is seen and returns the
            // existing one afterwards, so one pass groups everything; a null region would become a
            // null key in the HashMap.
            group.computeIfAbsent(value.region, key -> new ArrayList<>()).add(value);
        }
        for (Map.Entry<String, List<AccountDialogListener>> entry : group.entrySet()) {
            // Replacing a value through Map.Entry.setValue while iterating is allowed because no
            // key is added or removed, so this loop does not raise
            // ConcurrentModificationException.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        // The returned view rejects put and remove, and no other reference to the HashMap exists
        // once this returns, so the grouping can no longer change.
        return Collections.unmodifiableMap(group);
    }

    // Trims, lower-cases and keeps only letters and digits.
    public static String normalizeKey(String value) {
        // Null, empty and whitespace-only input all return "". That string contains none of the
        // region keys, so resolveRegion falls through to its item lookup for them.
        if (value == null || value.trim().isEmpty()) return "";
        // Locale.ROOT makes lower-casing independent of the machine's default locale, so
        // "TIRCHONAILL" becomes "tirchonaill" everywhere; characters the trim removes would be
        // dropped by the filter below anyway.
        String lower = value.trim().toLowerCase(Locale.ROOT);
        // The lower-cased length is an upper bound on the output length, so the builder never has
        // to grow.
        StringBuilder builder = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Character.isLetterOrDigit accepts letters of any script, so Korean-script syllables
            // are kept along with ASCII, while spaces, hyphens, underscores and other punctuation
            // are dropped. Example: " Tir Chonaill-2 " becomes "tirchonaill2". The test runs per
            // char, so a character stored as two surrogate chars is not kept.
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        // Can be "" even for non-blank input when it holds only punctuation, such as "--", which
        // resolveRegion then treats like a missing name.
        return builder.toString();
    }

    /**
     * Returns one of the eight region keys, or "" when none is found. The zone name is tried
     * first, and itemKey is used only when the name matches nothing, for a single extra lookup.
     * Matching uses contains on the normalized name, so extra text around a region name does not
     * prevent a match.
     */
    public static String resolveRegion(String itemKey, String zoneName) {
        // Normalizing first sends "Tir Chonaill", "tir_chonaill" and "TIRCHONAILL" to the same
        // key; a null zoneName becomes "" and matches none of the checks.
        String zoneKey = normalizeKey(zoneName);
        // The checks run in this order and the first hit wins, so a name containing two regions,
        // such as "Dunbarton to Gairech", resolves to Dunbarton. Each check accepts a Latin-letter
        // key or a Korean-script key, and both are already in normalized form (lower case, no
        // spaces), so they can match normalized input.
        if (zoneKey.contains("tirchonaill") || zoneKey.contains("티르코네일")) return "TirChonaill";
        if (zoneKey.contains("dunbarton") || zoneKey.contains("던바튼")) return "Dunbarton";
        if (zoneKey.contains("dugaldaisle") || zoneKey.contains("두갈드아일")) return "DugaldAisle";
        if (zoneKey.contains("colhen") || zoneKey.contains("콜헨")) return "Colhen";
        if (zoneKey.contains("sidhesneachta") || zoneKey.contains("시드스넷타")) return "SidheSneachta";
        if (zoneKey.contains("bangor") || zoneKey.contains("반호르")) return "Bangor";
        if (zoneKey.contains("gairech") || zoneKey.contains("가이레흐")) return "Gairech";
        if (zoneKey.contains("emainmacha") || zoneKey.contains("이멘마하")) return "EmainMacha";

        // No match on the zone name: look the item up and retry with the name found.
        if (!normalizeKey(itemKey).isEmpty()) {
            // Reached only when itemKey has at least one letter or digit; the string returned by
            // GameDataLoader.getItemName is then treated as a new zone name.
            String resolvedZone = GameDataLoader.getItemName(itemKey);
            // A null or blank result ends the search, and the method returns "" below.
            if (resolvedZone != null && !resolvedZone.trim().isEmpty()) {
                // Passing "" as itemKey makes the nested call skip this branch, so recursion stops
                // after one level even when the looked-up name matches no region. Example:
                // zoneName "" plus an itemKey whose looked-up name is "Colhen Square" resolves to
                // "Colhen".
                return resolveRegion("", resolvedZone);
            }
        }

        // "" is not a key in any of the four tables, so a get with it returns null from each.
        return "";
    }

    static {
        // putMinimap fills this map further down, and it is wrapped only at the end of the block.
        HashMap<String, MapImage> minimapMapping = new HashMap<>();
        // Each static final table must be assigned exactly once in this block; the compiler
        // rejects the class if one is missed or assigned twice.
        shiningItemsByRegion = groupByRegion(createShiningItemList());

        // 21 "bird" entries: five each for TirChonaill, DugaldAisle and Dunbarton, and three each
        // for Colhen and SidheSneachta.
        ArrayList<AccountDialogListener> birdNests = new ArrayList<>();
        birdNests.add(new AccountDialogListener("bird", "TirChonaill", "Q_OwlBearNest_Tir_01", -91.1808f, 92.417f));
        birdNests.add(new AccountDialogListener("bird", "TirChonaill", "Q_OwlBearNest_Tir_02", 32.881f, -93.663f));
        birdNests.add(new AccountDialogListener("bird", "TirChonaill", "Q_OwlBearNest_Tir_03", 152.268f, -134.493f));
        birdNests.add(new AccountDialogListener("bird", "TirChonaill", "Q_OwlBearNest_Tir_04", 98.152f, 1.379f));
        birdNests.add(new AccountDialogListener("bird", "TirChonaill", "Q_OwlBearNest_Tir_05", 36.955f, 91.99f));
        birdNests.add(new AccountDialogListener("bird", "DugaldAisle", "Q_OwlBearNest_Dug_01", -32.078896f, 76.78702f));
        birdNests.add(new AccountDialogListener("bird", "DugaldAisle", "Q_OwlBearNest_Dug_02", -163.903f, -36.337f));
        birdNests.add(new AccountDialogListener("bird", "DugaldAisle", "Q_OwlBearNest_Dug_03", -116.76085f, -23.66428f));
        birdNests.add(new AccountDialogListener("bird", "DugaldAisle", "Q_OwlBearNest_Dug_04", -196.442f, 52.527f));
        birdNests.add(new AccountDialogListener("bird", "DugaldAisle", "Q_OwlBearNest_Dug_05", -134.49942f, 89.772125f));
        birdNests.add(new AccountDialogListener("bird", "Dunbarton", "Q_OwlBearNest_Dun_01", 132.287f, 36.81f));
        birdNests.add(new AccountDialogListener("bird", "Dunbarton", "Q_OwlBearNest_Dun_02", 148.821f, -212.285f));
        birdNests.add(new AccountDialogListener("bird", "Dunbarton", "Q_OwlBearNest_Dun_03", -21.280342f, 126.07043f));
        birdNests.add(new AccountDialogListener("bird", "Dunbarton", "Q_OwlBearNest_Dun_04", 97.861f, 63.402f));
        birdNests.add(new AccountDialogListener("bird", "Dunbarton", "Q_OwlBearNest_Dun_05", -109.50699f, -153.77318f));
        // Colhen and SidheSneachta ids start at 00 while the other regions start at 01; the ids
        // are only strings here, and nothing checks their numbering.
        birdNests.add(new AccountDialogListener("bird", "Colhen", "Q_OwlBearNest_Col_00", -107.876f, 59.634f));
        birdNests.add(new AccountDialogListener("bird", "Colhen", "Q_OwlBearNest_Col_01", -120.05f, 205.57f));
        birdNests.add(new AccountDialogListener("bird", "Colhen", "Q_OwlBearNest_Col_02", -26.209f, -62.712f));
        birdNests.add(new AccountDialogListener("bird", "SidheSneachta", "Q_OwlBearNest_Sid_00", -34.952503f, 64.450806f));
        birdNests.add(new AccountDialogListener("bird", "SidheSneachta", "Q_OwlBearNest_Sid_01", -13.594812f, -24.16661f));
        birdNests.add(new AccountDialogListener("bird", "SidheSneachta", "Q_OwlBearNest_Sid_02", 0.445f, 112.929f));
        // Region lists keep the order of the adds above, so TirChonaill's list starts with
        // Q_OwlBearNest_Tir_01.
        birdNestsByRegion = groupByRegion(birdNests);

        // 15 "cat" entries, all for TirChonaill, so the resulting map has that one key.
        ArrayList<AccountDialogListener> transformBoxes = new ArrayList<>();
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_01", 12.583f, 22.269f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_02", -22.562f, 10.714f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_03", -48.899f, 6.337f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_04", -4.662f, 18.092f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_05", -72.106f, -7.315f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_06", -47.218f, -12.729f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_07", -23.842f, -4.8f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_08", -45.440887f, -21.838577f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_09", -43.959f, -55.087f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_10", 80.636f, -45.808f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_11", -6.879648f, -76.72072f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_12", 8.248f, -67.312f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_13", 22.824883f, -38.390335f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_14", 33.236103f, -72.868f));
        transformBoxes.add(new AccountDialogListener("cat", "TirChonaill", "Q_Event_TransformInteractBox_15", 72.34251f, -32.057423f));
        // The local list is not used after this, so the wrapped map is the only way to reach these
        // entries.
        transformBoxesByRegion = groupByRegion(transformBoxes);

        // Bounds are passed in the order left, right, top, bottom. For TirChonaill the first pair
        // spans 291 - (-221) = 512 and the second spans 241 - (-271) = 512, the same 512 used by
        // Dunbarton, DugaldAisle, Colhen, Bangor and Gairech.
        putMinimap(minimapMapping, "TirChonaill", "map_images/tirchonaill_minimap_client.png", -221.0f, 291.0f, -271.0f, 241.0f);
        putMinimap(minimapMapping, "Dunbarton", "map_images/dunbarton_minimap_client.png", -231.0f, 281.0f, -256.0f, 256.0f);
        putMinimap(minimapMapping, "DugaldAisle", "map_images/dugaldaisle_minimap_client.png", -359.0f, 153.0f, -211.0f, 301.0f);
        putMinimap(minimapMapping, "Colhen", "map_images/colhen_minimap_client.png", -281.0f, 231.0f, -181.0f, 331.0f);
        // SidheSneachta spans 256 on each axis, 128 - (-128) and 178 - (-78), half the 512 most
        // regions use.
        putMinimap(minimapMapping, "SidheSneachta", "map_images/sidhesneachta_minimap_client.png", -128.0f, 128.0f, -78.0f, 178.0f);
        // Bangor uses the same range, -276 to 236, for both pairs.
        putMinimap(minimapMapping, "Bangor", "map_images/bangor_minimap_client.png", -276.0f, 236.0f, -276.0f, 236.0f);
        putMinimap(minimapMapping, "Gairech", "map_images/gairech_minimap_client.png", -256.0f, 256.0f, -226.0f, 286.0f);
        // EmainMacha spans 1024 on each axis, 502 - (-522) and 522 - (-502), twice the common 512.
        putMinimap(minimapMapping, "EmainMacha", "map_images/emainmacha_minimap_client.png", -522.0f, 502.0f, -502.0f, 522.0f);
        // After wrapping, minimapMapping is no longer referenced, so the table stays fixed for the
        // life of the class.
        minimapsByRegion = Collections.unmodifiableMap(minimapMapping);
    }
}
