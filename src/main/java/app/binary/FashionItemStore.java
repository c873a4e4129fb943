/*
 * Keeps fashion item lists per account code in static maps behind the single INSTANCE. Both
 * methods are synchronized on the instance, so calls through INSTANCE never interleave. getItems
 * hands out copies of an account's items. updateItems reads a dress-info JSON document and applies
 * its shared fashion item ids to the stored list for that account.
 */
package app.binary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class FashionItemStore {
    public static final FashionItemStore INSTANCE = new FashionItemStore();
    public static final LinkedHashMap itemsByKey = new LinkedHashMap();
    public static final LinkedHashMap listsByAccountCode = new LinkedHashMap();
    public static final List appearanceKeys = CollectionsKt.listOf(new String[]{"Accessories", "ActorModel", "Age", "BodyParts", "BodyType", "Clothes", "CrowdAppearanceColors", "EyeColor", "Gender", "HairColor", "HairType", "HeadType", "HeightModifier", "IsCapClosed", "IsHoodOn", "IsRobeWeared", "IsWeaponHidden", "Scale", "SkinColor", "SkinPalmColor", "Tools", "Transfigure"});

    public final synchronized JSONArray getItems(String accountCode) throws JSONException {
        Collection copyOf;
        List list = (List) listsByAccountCode.get(accountCode);
        if (list != null) {
            // Each item is copied by reparsing its toString output, so callers can edit the
            // returned array without touching the stored objects.
            ArrayList copies = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                copies.add(new JSONObject(((JSONObject) it.next()).toString()));
            }
            copyOf = copies;
        } else {
            // An unknown account code falls back to the empty list rather than returning null.
            copyOf = kotlin.collections.CollectionsKt.emptyList();
        }
        return new JSONArray((Collection) copyOf);
    }

    public final synchronized void updateItems(String dressInfoJson) throws JSONException {
        JSONObject document = new JSONObject(dressInfoJson);
        JSONObject sections = document.optJSONObject("sections");
        // Each level is read with an opt method, which returns null instead of throwing, so a
        // missing sections, sharedFashion or items leaves the store untouched.
        if (sections != null) {
            JSONObject sharedFashion = sections.optJSONObject("sharedFashion");
            if (sharedFashion != null) {
                JSONArray items = sharedFashion.optJSONArray("items");
                if (items != null) {
                    kotlin.ranges.IntRange rangeOf = RangesKt.until(0, items.length());
                    ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(rangeOf, 10));
                    Iterator it = rangeOf.iterator();
                    while (it.hasNext()) {
                        // getJSONObject and getString throw JSONException when an element is not
                        // an object or has no id, which aborts the update before any list is
                        // touched.
                        ids.add(items.getJSONObject(((kotlin.collections.IntIterator) it).nextInt()).getString("id"));
                    }
                    // The ids go into a set, so duplicates collapse: items
                    // [{id:"a"},{id:"a"},{id:"b"}] give the set {a, b}.
                    Set idSet = CollectionsKt.toSet(ids);
                    // accountCode is read with getString, so a document without it throws; an
                    // account with no stored list is left as it is.
                    List list = (List) listsByAccountCode.get(document.getString("accountCode"));
                    if (list != null) {
                        // The stored list object itself, not a copy, is passed to removeAll
                        // together with the id set.
                        CollectionsKt.removeAll(list, new SharedIdPredicate(idSet));
                    }
                }
            }
        }
    }
}
