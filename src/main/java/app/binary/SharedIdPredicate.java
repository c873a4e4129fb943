/*
 * The predicate FashionItemStore.updateItems hands to CollectionsKt.removeAll: it is true for a
 * stored fashion item whose "id" is in the given set of shared ids, so those items are removed.
 */
package app.binary;

import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class SharedIdPredicate implements Function1 {
    /** The shared ids. */
    public final Set ids;

    /**
     * The predicate over the given ids.
     */
    public SharedIdPredicate(Set ids) {
        this.ids = ids;
    }

    /**
     * Boolean true when the item, a JSONObject, has an "id" that the set holds; an item without
     * an id is kept.
     */
    @Override
    public final Object invoke(Object item) {
        return this.ids.contains(((JSONObject) item).optString("id"));
    }
}
